/*
 * Client entry point that loads the config once and builds a single DualConnectionManager from it.
 * It registers the play-packet receivers, ticks the manager at the end of every client tick, and
 * registers the HUD overlay with the same manager and config. The static accessors hand that
 * config and manager to other client code.
 */
package dev.neo;

import dev.neo.config.NeoConfigManager;
import dev.neo.config.NeoNetworkConfig;
import dev.neo.hud.NeoHudOverlay;
import dev.neo.network.DualConnectionManager;
import dev.neo.network.NeoPlayNetworking;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

import org.slf4j.Logger;

public final class NeoClient implements ClientModInitializer {
    public static final String MOD_ID = Neo.MOD_ID;
    public static final Logger LOGGER = Neo.LOGGER;

    /**
     * Both stay null until onInitializeClient runs, so network() and config() return null before
     * then.
     */
    private static NeoNetworkConfig config;
    private static DualConnectionManager dualConnectionManager;

    @Override
    public void onInitializeClient() {
        config = NeoConfigManager.load();
        dualConnectionManager = new DualConnectionManager(config);
        NeoPlayNetworking.registerClientReceivers();
        ClientTickEvents.END_CLIENT_TICK.register(client -> dualConnectionManager.tick(client));
        NeoHudOverlay.register(dualConnectionManager, config);
        LOGGER.info("Neo network module initialized with mode '{}'.", config.mode);
    }

    public static DualConnectionManager network() {
        return dualConnectionManager;
    }

    public static NeoNetworkConfig config() {
        return config;
    }
}
