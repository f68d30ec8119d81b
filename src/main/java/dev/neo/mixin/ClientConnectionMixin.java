/*
 * Hooks class_2535 so that NeoClientConnectionHooks sees channel activation, exceptions, and every
 * inbound and outbound packet. The hooks can also cancel vanilla handling of channel loss,
 * disconnection, sends and inbound reads. Inside method_36942 the write and writeAndFlush calls
 * are redirected, so the hooks choose how each packet is written. The send callbacks reach them
 * through a thread-local that is set at the method's head and cleared at its return.
 */
package dev.neo.mixin;

import dev.neo.network.NeoClientConnectionHooks;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;

import net.minecraft.class_2535;
import net.minecraft.class_2596;
import net.minecraft.class_7648;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_2535.class)
public abstract class ClientConnectionMixin {
    /**
     * The redirect handlers receive only the channel and packet, so the callbacks of the
     * method_36942 call running on this thread are parked here.
     */
    private static final ThreadLocal<class_7648> NEO_SEND_CALLBACKS = new ThreadLocal<>();

    @Inject(method = "channelActive", at = @At("TAIL"))
    private void neo$channelActive(ChannelHandlerContext ctx, CallbackInfo ci) {
        // Runs at TAIL, so vanilla activation has finished before the hook runs.
        NeoClientConnectionHooks.onChannelActive((class_2535) (Object) this);
    }

    @Inject(method = "channelInactive", at = @At("HEAD"), cancellable = true)
    private void neo$channelInactive(ChannelHandlerContext ctx, CallbackInfo ci) {
        // A true result skips vanilla channelInactive entirely.
        if (NeoClientConnectionHooks.onChannelInactive((class_2535) (Object) this)) {
            ci.cancel();
        }
    }

    @Inject(method = "exceptionCaught", at = @At("HEAD"))
    private void neo$exceptionCaught(ChannelHandlerContext ctx, Throwable throwable, CallbackInfo ci) {
        // Only observed; vanilla exception handling continues.
        NeoClientConnectionHooks.onException(throwable);
    }

    @Inject(method = "method_52906", at = @At("HEAD"), cancellable = true)
    private void neo$send(class_2596<?> packet, class_7648 callbacks, boolean isFlush, CallbackInfo ci) {
        // Every outbound packet is reported here, including ones that the failover routing then
        // cancels.
        NeoClientConnectionHooks.onOutboundPacket(packet);
        if (NeoClientConnectionHooks.routeSendDuringFailover((class_2535) (Object) this, packet, callbacks)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_10768", at = @At("HEAD"), cancellable = true)
    private void neo$handleDisconnection(CallbackInfo ci) {
        if (NeoClientConnectionHooks.shouldSuppressDisconnection((class_2535) (Object) this)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_10770", at = @At("HEAD"), cancellable = true)
    private void neo$channelRead0(ChannelHandlerContext context, class_2596<?> packet, CallbackInfo ci) {
        // A queued packet skips vanilla handling, and the return keeps it from reaching
        // onInboundPacket.
        if (NeoClientConnectionHooks.tryQueuePrimaryInbound((class_2535) (Object) this, packet)) {
            ci.cancel();
            return;
        }
        NeoClientConnectionHooks.onInboundPacket(packet);
    }

    @Inject(method = "method_36942", at = @At("HEAD"))
    private void neo$captureSendInternalCallbacks(class_2596<?> packet, class_7648 callbacks, boolean isFlush, CallbackInfo ci) {
        NEO_SEND_CALLBACKS.set(callbacks);
    }

    @Inject(method = "method_36942", at = @At("RETURN"))
    private void neo$clearSendInternalCallbacks(class_2596<?> packet, class_7648 callbacks, boolean isFlush, CallbackInfo ci) {
        NEO_SEND_CALLBACKS.remove();
    }

    /**
     * require and expect of 1 make Mixin fail if this writeAndFlush call is not found. The flush
     * flag tells the hook which of the two calls it is replacing.
     */
    @Redirect(method = "method_36942", at = @At(value = "INVOKE", target = "Lio/netty/channel/Channel;writeAndFlush(Ljava/lang/Object;)Lio/netty/channel/ChannelFuture;"), require = 1, expect = 1)
    private ChannelFuture neo$routeOrWriteAndFlush(Channel channel, Object packet) {
        return NeoClientConnectionHooks.routeOrWritePrimary(channel, packet, true, NEO_SEND_CALLBACKS.get());
    }

    @Redirect(method = "method_36942", at = @At(value = "INVOKE", target = "Lio/netty/channel/Channel;write(Ljava/lang/Object;)Lio/netty/channel/ChannelFuture;"), require = 1, expect = 1)
    private ChannelFuture neo$routeOrWrite(Channel channel, Object packet) {
        return NeoClientConnectionHooks.routeOrWritePrimary(channel, packet, false, NEO_SEND_CALLBACKS.get());
    }

}
