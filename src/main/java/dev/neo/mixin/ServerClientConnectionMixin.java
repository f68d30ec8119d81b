/*
 * Server-side hooks on class_2535 that let NeoServerConnectionHooks cancel vanilla handling of
 * channel loss, disconnection and sends. They also let it decide how method_36942 writes each
 * packet. The write and writeAndFlush calls inside method_36942 are redirected, and the send
 * callbacks reach the redirect through a thread-local set at the method's head and removed at its
 * return. Unlike the client mixin, nothing here reports inbound packets, exceptions or activation.
 */
package dev.neo.mixin;

import dev.neo.server.NeoServerConnectionHooks;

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
public abstract class ServerClientConnectionMixin {
    /**
     * Kept apart from the client mixin's thread-local, this holds the callbacks of the
     * method_36942 call running on this thread, since the redirects do not receive them.
     */
    private static final ThreadLocal<class_7648> NEO_SEND_CALLBACKS = new ThreadLocal<>();

    @Inject(method = "channelInactive", at = @At("HEAD"), cancellable = true)
    private void neo$channelInactive(ChannelHandlerContext context, CallbackInfo ci) {
        if (NeoServerConnectionHooks.onChannelInactive((class_2535) (Object) this)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_10768", at = @At("HEAD"), cancellable = true)
    private void neo$handleDisconnection(CallbackInfo ci) {
        if (NeoServerConnectionHooks.shouldSuppressDisconnection((class_2535) (Object) this)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_52906", at = @At("HEAD"), cancellable = true)
    private void neo$send(class_2596<?> packet, class_7648 callbacks, boolean isFlush, CallbackInfo ci) {
        // A true result means the hook has taken over the send, and vanilla sending is skipped.
        if (NeoServerConnectionHooks.routeSendDuringFailover((class_2535) (Object) this, packet, callbacks)) {
            ci.cancel();
        }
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
     * require and expect of 1 fail the mixin when this call is absent, and true marks this as the
     * flushing write.
     */
    @Redirect(method = "method_36942", at = @At(value = "INVOKE", target = "Lio/netty/channel/Channel;writeAndFlush(Ljava/lang/Object;)Lio/netty/channel/ChannelFuture;"), require = 1, expect = 1)
    private ChannelFuture neo$routeOrWriteAndFlush(Channel channel, Object packet) {
        return NeoServerConnectionHooks.routeOrWritePrimary(channel, packet, true, NEO_SEND_CALLBACKS.get());
    }

    /**
     * false marks the plain write, which does not flush the channel itself.
     */
    @Redirect(method = "method_36942", at = @At(value = "INVOKE", target = "Lio/netty/channel/Channel;write(Ljava/lang/Object;)Lio/netty/channel/ChannelFuture;"), require = 1, expect = 1)
    private ChannelFuture neo$routeOrWrite(Channel channel, Object packet) {
        return NeoServerConnectionHooks.routeOrWritePrimary(channel, packet, false, NEO_SEND_CALLBACKS.get());
    }
}
