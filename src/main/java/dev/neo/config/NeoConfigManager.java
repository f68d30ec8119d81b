/*
 * Reads the JSON settings file from the Fabric config directory with Gson. A missing file is
 * created with defaults, and those defaults are returned. An unreadable, empty or malformed file
 * is logged and replaced in memory by defaults, while the file on disk is left as it is. Keys
 * absent from the file keep the field initializers' values, because Gson builds the object through
 * its no-argument constructor.
 */
package dev.neo.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.neo.Neo;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public final class NeoConfigManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "neo-network.json";

    private NeoConfigManager() {
    }

    public static NeoNetworkConfig load() {
        Path path = FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
        if (Files.notExists(path)) {
            NeoNetworkConfig defaults = new NeoNetworkConfig();
            // A failed write is only logged; the defaults are still returned.
            save(path, defaults);
            return defaults;
        }

        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            NeoNetworkConfig loaded = GSON.fromJson(reader, NeoNetworkConfig.class);
            return loaded == null ? new NeoNetworkConfig() : loaded;
        } catch (IOException | RuntimeException exception) {
            Neo.LOGGER.warn("Could not read {}, using defaults.", path, exception);
            return new NeoNetworkConfig();
        }
    }

    private static void save(Path path, NeoNetworkConfig config) {
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(config, writer);
            }
        } catch (IOException exception) {
            Neo.LOGGER.warn("Could not write default {}.", path, exception);
        }
    }
}
