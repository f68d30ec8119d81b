package dev.neo.network;

/**
 * Multiplex frame types; the ordinal is the type byte on the wire, so the order is fixed.
 */
public enum NeoFrameType {
    HELLO,
    PACKET,
    PRIMARY_MARKER,
    ACK,
    PING,
    PONG,
    ERROR
}
