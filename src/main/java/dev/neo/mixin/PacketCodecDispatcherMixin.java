/*
 * Taps class_9136 to report packet ids and encoded bytes to NeoClientConnectionHooks. For an
 * outbound encode, HEAD records the buffer's writer index and the first method_53017 call records
 * the id. TAIL then copies every byte written since HEAD and passes it on with the id, and the
 * thread-locals link these three steps of one call on one thread. Outbound capture pauses while
 * NeoCodecCaptureGuard is suppressed. Inbound ids read by method_53016 are passed on whether or
 * not capture is suppressed.
 */
package dev.neo.mixin;

import dev.neo.network.NeoClientConnectionHooks;
import dev.neo.network.NeoCodecCaptureGuard;

import io.netty.buffer.ByteBuf;

import net.minecraft.class_8703;
import net.minecraft.class_9136;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_9136.class)
public abstract class PacketCodecDispatcherMixin {
    private static final ThreadLocal<Integer> NEO_OUTBOUND_START = new ThreadLocal<>();
    private static final ThreadLocal<Integer> NEO_OUTBOUND_PACKET_ID = new ThreadLocal<>();

    @Inject(method = "method_56426", at = @At("HEAD"))
    private void neo$captureOutboundStart(ByteBuf packetBytes, Object packet, CallbackInfo ci) {
        if (NeoCodecCaptureGuard.isSuppressed()) {
            return;
        }
        NEO_OUTBOUND_START.set(packetBytes.writerIndex());
        // Clears any id left from an earlier call, so TAIL never pairs this start with a stale id.
        NEO_OUTBOUND_PACKET_ID.remove();
    }

    @Redirect(method = "method_56426", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_8703;method_53017(Lio/netty/buffer/ByteBuf;I)Lio/netty/buffer/ByteBuf;", ordinal = 0), require = 1, expect = 1)
    private ByteBuf neo$captureOutboundPacketId(ByteBuf buf, int packetId) {
        if (!NeoCodecCaptureGuard.isSuppressed()) {
            NEO_OUTBOUND_PACKET_ID.set(packetId);
            NeoClientConnectionHooks.onOutboundPacketId(packetId);
        }
        // The original call still runs with the same arguments, so encoding is unchanged.
        return class_8703.method_53017(buf, packetId);
    }

    @Inject(method = "method_56426", at = @At("TAIL"))
    private void neo$captureEncodedOutboundPacket(ByteBuf packetBytes, Object packet, CallbackInfo ci) {
        if (NeoCodecCaptureGuard.isSuppressed()) {
            return;
        }
        Integer start = NEO_OUTBOUND_START.get();
        Integer packetId = NEO_OUTBOUND_PACKET_ID.get();
        // Cleared before the checks, so nothing carries over into the next encode on this thread.
        NEO_OUTBOUND_START.remove();
        NEO_OUTBOUND_PACKET_ID.remove();
        if (start == null || packetId == null || packetBytes.writerIndex() <= start) {
            return;
        }
        // For example, a start of 10 and a writer index of 42 copy 32 bytes from index 10, the id
        // bytes included; getBytes leaves the buffer's indices unchanged.
        byte[] encoded = new byte[packetBytes.writerIndex() - start];
        packetBytes.getBytes(start, encoded);
        NeoClientConnectionHooks.onEncodedOutboundPacket(packetId, encoded);
    }

    @Redirect(method = "method_56425", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_8703;method_53016(Lio/netty/buffer/ByteBuf;)I", ordinal = 0), require = 1, expect = 1)
    private int neo$captureInboundPacketId(ByteBuf buf) {
        int packetId = class_8703.method_53016(buf);
        NeoClientConnectionHooks.onInboundPacketId(packetId);
        return packetId;
    }
}
