package dev.neo.network;

/**
 * An inbound packet payload with its merge sequence and the connection it came from.
 */
public record MultipathFrame(
        long sequence,
        int packetId,
        ConnectionRole source,
        byte[] payload
) {
}
