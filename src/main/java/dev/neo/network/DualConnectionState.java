package dev.neo.network;

/**
 * Client-side state of the primary connection and the secondary lane together.
 */
public enum DualConnectionState {
    IDLE,
    DISABLED,
    PRIMARY_CONNECTED,
    SECONDARY_CONNECTING,
    SECONDARY_RECONNECTING,
    DUAL_OBSERVED,
    SINGLE_FALLBACK,
    FAILOVER_ACTIVE,
    ERROR
}
