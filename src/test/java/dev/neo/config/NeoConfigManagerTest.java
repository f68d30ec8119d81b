/*
 * Checks NeoConfigManager.load against a temporary game directory. A missing file is created with
 * defaults, keys in the file override defaults, absent keys keep them, and unreadable content
 * falls back to defaults.
 */
package dev.neo.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.launch.Launcher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NeoConfigManagerTest {
	@TempDir
	Path gameDir;

	@Test
	void aMissingFileIsWrittenWithDefaultsAndKeysInTheFileWin() throws Exception {
		// Points the loader at the temporary directory before load is called.
		Launcher.setGameDir(this.gameDir);
		Path file = this.gameDir.resolve("config/neo-network.json");

		// The first load creates config/neo-network.json, writing server_secondary_port as 0, and
		// the mode parses to SPLIT.
		NeoNetworkConfig defaults = NeoConfigManager.load();
		assertTrue(Files.readString(file).contains("\"server_secondary_port\": 0"));
		assertEquals(NeoNetworkConfig.Mode.SPLIT, defaults.parsedMode());

		// The mixed-case mode still parses to LOADBALANCE; reordering_buffer_size is absent from
		// the file, so it stays 256.
		Files.writeString(file, "{\"mode\": \"LoadBalance\", \"secondary_timeout_ms\": 800}");
		NeoNetworkConfig loaded = NeoConfigManager.load();
		assertEquals(NeoNetworkConfig.Mode.LOADBALANCE, loaded.parsedMode());
		assertEquals(800, loaded.secondary_timeout_ms);
		assertEquals(256, loaded.reordering_buffer_size);
	}

	@Test
	void malformedOrEmptyFilesGiveDefaults() throws Exception {
		Launcher.setGameDir(this.gameDir);
		Path file = Files.createDirectories(this.gameDir.resolve("config")).resolve("neo-network.json");

		// The truncated JSON is rejected as a whole, so dual_tcp stays true instead of taking the
		// false it names.
		Files.writeString(file, "{\"dual_tcp\": false, ");
		assertTrue(NeoConfigManager.load().dual_tcp);
		// An empty file also yields defaults, here 3000 for secondary_timeout_ms.
		Files.writeString(file, "");
		assertEquals(3000, NeoConfigManager.load().secondary_timeout_ms);
	}
}
