package dev.neo.network;

/**
 * One frame on the secondary lane. The payload of a PACKET frame is the encoded packet, id first.
 */
public record NeoMultiplexFrame(
        NeoFrameType type,
        long sequence,
        int packetId,
        byte[] payload
) {
}
