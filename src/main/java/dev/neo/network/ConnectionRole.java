package dev.neo.network;

/**
 * The two TCP connections: the game's own (A) and Neo's second lane (B).
 */
public enum ConnectionRole {
    PRIMARY,
    SECONDARY
}
