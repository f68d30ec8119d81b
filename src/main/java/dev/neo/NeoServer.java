/*
 * Dedicated-server entry point for the secondary multiplex path, which is active only when
 * dual_tcp and experimental_packet_split are both true. It loads the config and creates one
 * bridge, then starts the bridge on server_secondary_port once the server starts, ticks it every
 * server tick and closes it on shutdown. On player join it registers a session and sends a
 * capabilities payload with the session id and advertised endpoint, and on disconnect it drops the
 * handler. installSamePortDetector is reached from channel initialization and puts a detector
 * ahead of the splitter handler.
 */
package dev.neo;

import dev.neo.config.NeoConfigManager;
import dev.neo.config.NeoNetworkConfig;
import dev.neo.network.NeoCapabilitiesPayload;
import dev.neo.server.NeoSamePortMultiplexHandler;
import dev.neo.server.NeoServerMultiplexBridge;
import dev.neo.server.NeoServerSession;

import io.netty.channel.Channel;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

public final class NeoServer implements DedicatedServerModInitializer {
    /**
     * These are volatile because installSamePortDetector reads them during Netty channel
     * initialization, outside the thread that sets them.
     */
    private static volatile NeoNetworkConfig config;
    private static volatile NeoServerMultiplexBridge bridge;

    @Override
    public void onInitializeServer() {
        config = NeoConfigManager.load();
        bridge = new NeoServerMultiplexBridge();
        PayloadTypeRegistry.playS2C().register(NeoCapabilitiesPayload.ID, NeoCapabilitiesPayload.CODEC);

        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            // With a port of zero or less no listener is started, yet secondaryPathReady still
            // counts the path as ready and advertisedEndpoint returns an empty string.
            if (serverMultiplexEnabled() && config.server_secondary_port > 0) {
                bridge.start(config.server_secondary_port);
            }
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> bridge.close());
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            NeoServerMultiplexBridge activeBridge = bridge;
            if (serverMultiplexEnabled() && activeBridge != null) {
                // The timeout is clamped to at least 500 ms: a configured 200 becomes 500, while
                // the default 3000 passes through unchanged.
                activeBridge.tick(System.currentTimeMillis(), Math.max(
                        500L,
                        config.secondary_timeout_ms
                ));
            }
        });
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            if (!serverMultiplexEnabled() || !secondaryPathReady()) {
                return;
            }
            // The session is registered before the canSend check, so it exists even when the
            // payload is not sent.
            NeoServerSession session = bridge.registerSession(server, handler);
            NeoCapabilitiesPayload payload = new NeoCapabilitiesPayload(
                    1,
                    true,
                    true,
                    config.mode,
                    session.sessionId(),
                    advertisedEndpoint()
            );
            // canSend is false when the client has not declared that it accepts this payload id,
            // so such clients receive nothing.
            if (ServerPlayNetworking.canSend(handler, NeoCapabilitiesPayload.ID)) {
                sender.sendPacket(payload);
            }
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> bridge.removeHandler(handler));
        Neo.LOGGER.info("Neo server module initialized. Secondary multiplex {}.",
                serverMultiplexEnabled() ? "configured" : "disabled");
    }

    public static void installSamePortDetector(Channel channel) {
        NeoServerMultiplexBridge activeBridge = bridge;
        if (!serverMultiplexEnabled() || activeBridge == null || channel == null) {
            return;
        }
        // Adding only when splitter exists and the detector is absent keeps repeated calls from
        // stacking detectors. addBefore places it ahead of splitter, so inbound bytes reach it
        // first.
        if (channel.pipeline().get("splitter") != null
                && channel.pipeline().get("neo_multiplex_detector") == null) {
            channel.pipeline().addBefore(
                    "splitter",
                    "neo_multiplex_detector",
                    new NeoSamePortMultiplexHandler(activeBridge)
            );
        }
    }

    public static NeoServerMultiplexBridge bridge() {
        return bridge;
    }

    public static NeoNetworkConfig config() {
        return config;
    }

    private static boolean serverMultiplexEnabled() {
        return config != null && config.dual_tcp && config.experimental_packet_split;
    }

    private static boolean secondaryPathReady() {
        return secondaryPathReady(config, bridge);
    }

    /**
     * Ready when both arguments are non-null and either no port is configured or the bridge is
     * running. Taking parameters lets the rule be checked without the static fields.
     */
    static boolean secondaryPathReady(NeoNetworkConfig candidateConfig, NeoServerMultiplexBridge candidateBridge) {
        return candidateConfig != null
                && candidateBridge != null
                && (candidateConfig.server_secondary_port <= 0 || candidateBridge.isRunning());
    }

    /**
     * Returns empty when no port is set, and otherwise host:port using the bridge's actual port. A
     * blank host becomes "*", and a host of " h " gives "h:" followed by that port.
     */
    private String advertisedEndpoint() {
        if (config.server_secondary_port <= 0) {
            return "";
        }
        if (config.server_secondary_host != null && !config.server_secondary_host.isBlank()) {
            return config.server_secondary_host.trim() + ":" + bridge.port();
        }
        return "*:" + bridge.port();
    }
}
