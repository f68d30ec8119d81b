package dev.neo.network;

/**
 * Packet observation direction.
 */
public enum PacketDirection {
    INBOUND,
    OUTBOUND
}
