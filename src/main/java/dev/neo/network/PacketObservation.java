package dev.neo.network;

/**
 * Lightweight packet observation.
 */
public record PacketObservation(
        PacketDirection direction,
        String packetType,
        boolean transitionsNetworkState,
        long observedAtMs
) {
}
