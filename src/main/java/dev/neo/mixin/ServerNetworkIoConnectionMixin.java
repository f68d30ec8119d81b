/*
 * Hooks the end of initChannel in class_3242$1 and hands each new channel to
 * NeoServer.installSamePortDetector, so the check sees the pipeline as initChannel leaves it.
 */
package dev.neo.mixin;

import dev.neo.NeoServer;

import io.netty.channel.Channel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net/minecraft/class_3242$1")
public abstract class ServerNetworkIoConnectionMixin {
    @Inject(method = "initChannel", at = @At("TAIL"))
    private void neo$installSamePortMultiplexDetector(Channel channel, CallbackInfo ci) {
        NeoServer.installSamePortDetector(channel);
    }
}
