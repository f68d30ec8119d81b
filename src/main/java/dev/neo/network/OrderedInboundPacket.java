package dev.neo.network;

import net.minecraft.class_2547;
import net.minecraft.class_2596;

/**
 * Inbound packet tagged with its sequence number and the connection it arrived on.
 */
public record OrderedInboundPacket(
        long sequence,
        int packetId,
        ConnectionRole role,
        byte[] payload,
        class_2596<?> packet,
        class_2547 listener
) {
    /**
     * Null when there is no raw payload, so callers must check before using the frame.
     */
    public MultipathFrame asMultipathFrame() {
        return payload == null ? null : new MultipathFrame(sequence, packetId, role, payload);
    }
}
