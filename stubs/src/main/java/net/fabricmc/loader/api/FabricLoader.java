// Stand-in for Fabric Loader's FabricLoader: the config folder is <gameDir>/config.
package net.fabricmc.loader.api;

import java.nio.file.Path;

import net.fabricmc.loader.launch.Launcher;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return Launcher.LOADER;
    }

    Path getConfigDir();
}
