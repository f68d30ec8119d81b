package dev.neo.network;

/**
 * What is known about the remote server's Neo support.
 */
public enum NeoCapabilityState {
    UNKNOWN,
    VANILLA_FALLBACK,
    NEO_MULTIPLEX_READY
}
