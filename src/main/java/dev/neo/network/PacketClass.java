package dev.neo.network;

/**
 * Logical packet classes used by Neo's dual-TCP routing policy.
 */
public enum PacketClass {
    /**
     * Under split routing, critical packets go to the primary connection and bulk packets to the
     * secondary.
     */
    CRITICAL,
    BULK
}
