package dev.neo.network;

import dev.neo.NeoClient;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

/**
 * Client side of the capabilities payload that NeoServer sends on join.
 */
public final class NeoPlayNetworking {
    private NeoPlayNetworking() {
    }

    public static void registerClientReceivers() {
        PayloadTypeRegistry.playS2C().register(NeoCapabilitiesPayload.ID, NeoCapabilitiesPayload.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(NeoCapabilitiesPayload.ID, (payload, context) -> {
            DualConnectionManager manager = NeoClient.network();
            if (manager != null) {
                manager.applyRemoteCapability(capability(payload));
            }
        });
    }

    /**
     * Multiplex-ready only when dual TCP, multiplex and a session are all given; a blank endpoint
     * means the lane uses the game port.
     */
    static NeoRemoteCapability capability(NeoCapabilitiesPayload payload) {
        if (!payload.dualTcp() || !payload.multiplex() || payload.session() == null || payload.session().isBlank()) {
            return NeoRemoteCapability.vanillaFallback();
        }
        return new NeoRemoteCapability(
                NeoCapabilityState.NEO_MULTIPLEX_READY,
                payload.mode(),
                payload.session(),
                ServerEndpoint.parse(payload.secondaryEndpoint())
        );
    }
}
