package dev.neo.network;

/**
 * Contents of a HELLO frame: the session the server advertised and the client's mode.
 */
public record NeoMultiplexHello(
        String session,
        String mode
) {
}
