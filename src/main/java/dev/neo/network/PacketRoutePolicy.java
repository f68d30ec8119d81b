/*
 * Chooses which of two TCP connections carries a given packet id. route first checks that the peer
 * is multiplex-ready, the experimental flag is on and the secondary is healthy. It then dispatches
 * by mode: SPLIT sends critical ids to primary, and LOADBALANCE weighs latency and then id parity.
 */
package dev.neo.network;

import dev.neo.config.NeoNetworkConfig;

/**
 * Central routing policy used by packet interception code paths.
 */
public final class PacketRoutePolicy {
    private PacketRoutePolicy() {
    }

    public static PacketClass classifyPacketId(int packetId) {
        // Only the low byte counts. For example, 0x120 masks to 32 and is BULK, -1 masks to 255
        // and is BULK, and 31 is CRITICAL.
        int normalized = packetId & 0xFF;
        return normalized <= 31 ? PacketClass.CRITICAL : PacketClass.BULK;
    }

    public static ConnectionRole preferredConnection(int packetId) {
        return classifyPacketId(packetId) == PacketClass.CRITICAL
                ? ConnectionRole.PRIMARY
                : ConnectionRole.SECONDARY;
    }

    public static ConnectionRole route(
            int packetId,
            NeoNetworkConfig.Mode mode,
            boolean preferLowerPing,
            long primaryLatencyMs,
            long secondaryLatencyMs,
            boolean secondaryHealthy,
            NeoCapabilityState capabilityState,
            boolean experimentalPacketSplit
    ) {
        // Unless the peer is multiplex-ready, the experimental flag is on and the secondary is
        // healthy, every mode routes to primary.
        if (capabilityState != NeoCapabilityState.NEO_MULTIPLEX_READY || !experimentalPacketSplit || !secondaryHealthy) {
            return ConnectionRole.PRIMARY;
        }

        return switch (mode) {
            case SPLIT -> preferredConnection(packetId);
            case LOADBALANCE -> routeLoadBalanced(packetId, preferLowerPing, primaryLatencyMs, secondaryLatencyMs);
            // FAILOVER never uses the secondary for routing here.
            case FAILOVER -> ConnectionRole.PRIMARY;
        };
    }

    private static ConnectionRole routeLoadBalanced(
            int packetId,
            boolean preferLowerPing,
            long primaryLatencyMs,
            long secondaryLatencyMs
    ) {
        // Latency is consulted only when both values are non-negative. Secondary must beat primary
        // by more than the promotion hysteresis margin, so near-equal pings do not flip routing.
        if (preferLowerPing && secondaryLatencyMs >= 0 && primaryLatencyMs >= 0) {
            boolean secondaryIsBetter = secondaryLatencyMs + DualConnectionManager.PRIMARY_PROMOTION_HYSTERESIS_MS < primaryLatencyMs;
            if (secondaryIsBetter) {
                return ConnectionRole.SECONDARY;
            }
        }

        // Otherwise the id's lowest bit picks the connection: 4 goes to PRIMARY and 5 goes to
        // SECONDARY. Negative odd ids such as -3 also go to SECONDARY.
        return (packetId & 1) == 0 ? ConnectionRole.PRIMARY : ConnectionRole.SECONDARY;
    }
}
