// Stand-in for Fabric Loader's launcher: reads fabric.mod.json from the classpath, boots Mixin,
// applies the mod's mixin config for the side through a child-first class loader, calls the
// side's entrypoints and then starts the stand-in game.
// Arguments: client HOST:PORT --gameDir DIR, or server [--port N] --gameDir DIR.
package net.fabricmc.loader.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.loader.api.FabricLoader;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class Launcher {
    public static final FabricLoader LOADER = () -> Launcher.gameDir.resolve("config");

    private static volatile Path gameDir = Path.of("").toAbsolutePath();

    private Launcher() {
    }

    public static void setGameDir(Path directory) {
        gameDir = directory.toAbsolutePath();
    }

    public static void main(String[] args) throws Throwable {
        boolean client = args[0].equals("client");
        List<String> gameArgs = new ArrayList<>();
        for (int index = 1; index < args.length; index++) {
            if (args[index].equals("--gameDir")) {
                setGameDir(Path.of(args[++index]));
            } else {
                gameArgs.add(args[index]);
            }
        }
        JsonObject mod;
        // Only the first fabric.mod.json the class loader finds is read, so one mod is loaded;
        // Fabric Loader discovers every mod on the classpath and in the mods folder.
        try (InputStream input = Launcher.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            mod = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
        }

        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(client ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
        // Each mixins entry must be a plain string here; Fabric Loader also accepts an object
        // naming the config and its environment.
        for (JsonElement config : mod.getAsJsonArray("mixins")) {
            Mixins.addConfiguration(config.getAsString());
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        ClassLoader loader = new GameClassLoader(Launcher.class.getClassLoader(), StandInMixinService.transformer());
        Thread.currentThread().setContextClassLoader(loader);
        // Only the side's entrypoints run, each of which must be a plain class-name string; Fabric
        // Loader first runs the main entrypoints on both sides and also accepts entrypoint objects
        // with an adapter and a value.
        for (JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray(client ? "client" : "server")) {
            Object initializer = loader.loadClass(entrypoint.getAsString()).getDeclaredConstructor().newInstance();
            if (client) {
                ((ClientModInitializer) initializer).onInitializeClient();
            } else {
                ((DedicatedServerModInitializer) initializer).onInitializeServer();
            }
        }
        loader.loadClass(client ? "net.minecraft.class_310" : "net.minecraft.server.MinecraftServer")
                .getMethod("main", String[].class)
                .invoke(null, (Object) gameArgs.toArray(new String[0]));
    }

    /**
     * Defines the game's, Fabric API's and the mod's classes itself, from the classpath bytes as
     * the Mixin transformer returns them; everything else comes from the parent.
     */
    private static final class GameClassLoader extends ClassLoader {
        private static final String[] OWN_PACKAGES = {"net.minecraft.", "net.fabricmc.fabric.", "dev.neo."};

        private final IMixinTransformer transformer;

        GameClassLoader(ClassLoader parent, IMixinTransformer transformer) {
            super("game", parent);
            this.transformer = transformer;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!ownsPackage(name)) {
                return super.loadClass(name, resolve);
            }
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                if (loaded == null) {
                    try (InputStream input = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                        if (input == null) {
                            throw new ClassNotFoundException(name);
                        }
                        byte[] bytes = this.transformer.transformClassBytes(name, name, input.readAllBytes());
                        loaded = defineClass(name, bytes, 0, bytes.length);
                    } catch (IOException exception) {
                        throw new ClassNotFoundException(name, exception);
                    }
                }
                if (resolve) {
                    resolveClass(loaded);
                }
                return loaded;
            }
        }

        private static boolean ownsPackage(String name) {
            for (String prefix : OWN_PACKAGES) {
                if (name.startsWith(prefix)) {
                    return true;
                }
            }
            return false;
        }
    }
}
