package dev.neo.network;

import dev.neo.Neo;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Sent by the server on join when it can take a secondary lane: the session the lane must name
 * in its HELLO and, when the server has a separate listener, its endpoint ("" for the game port).
 */
public record NeoCapabilitiesPayload(
        int version,
        boolean dualTcp,
        boolean multiplex,
        String mode,
        String session,
        String secondaryEndpoint
) implements class_8710 {
    public static final class_8710.class_9154<NeoCapabilitiesPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655(Neo.MOD_ID, "capabilities"));
    public static final class_9139<class_9129, NeoCapabilitiesPayload> CODEC =
            class_9139.method_56438(NeoCapabilitiesPayload::write, NeoCapabilitiesPayload::new);

    private NeoCapabilitiesPayload(class_9129 buf) {
        this(buf.method_10816(), buf.readBoolean(), buf.readBoolean(), buf.method_19772(), buf.method_19772(), buf.method_19772());
    }

    private void write(class_9129 buf) {
        buf.method_10804(this.version);
        buf.writeBoolean(this.dualTcp);
        buf.writeBoolean(this.multiplex);
        buf.method_10814(this.mode);
        buf.method_10814(this.session);
        buf.method_10814(this.secondaryEndpoint);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
