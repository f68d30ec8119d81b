/*
 * Static helpers that reach a server network handler's connection, its Netty channel and its
 * inbound state through mixin accessor interfaces. Each returns null when the handler or
 * connection does not implement the needed accessor. inboundState caches the state it finds on the
 * channel so it is still available after the decoder handlers leave the pipeline.
 */
package dev.neo.server;

import dev.neo.mixin.ClientConnectionAccessor;
import dev.neo.mixin.DecoderHandlerAccessor;
import dev.neo.mixin.ServerCommonNetworkHandlerAccessor;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

import net.minecraft.class_2535;
import net.minecraft.class_3244;
import net.minecraft.class_9127;

final class NeoServerNetworkAccess {
	/**
	 * Per-channel cache of the last inbound state found, returned when neither decoder handler is
	 * present.
	 */
	private static final AttributeKey<class_9127<?>> INBOUND_STATE = AttributeKey.valueOf("neo_inbound_state");

	private NeoServerNetworkAccess() {
	}

	static class_2535 connection(class_3244 handler) {
		if (handler instanceof ServerCommonNetworkHandlerAccessor accessor) {
			return accessor.neo$getConnection();
		}
		return null;
	}

	static Channel channel(class_3244 handler) {
		class_2535 connection = connection(handler);
		if (connection instanceof ClientConnectionAccessor accessor) {
			return accessor.neo$getChannel();
		}
		return null;
	}

	/**
	 * Checks the "decoder" handler first, then "inbound_config"; once a closed channel's pipeline
	 * is cleared, the state last found there.
	 */
	static class_9127<?> inboundState(class_3244 handler) {
		class_2535 connection = connection(handler);
		if (connection instanceof ClientConnectionAccessor accessor) {
			Channel channel = accessor.neo$getChannel();
			// A connection without a channel yields null instead of reading the cached attribute.
			if (channel == null) {
				return null;
			}
			var decoder = channel.pipeline().get("decoder");
			if (decoder instanceof DecoderHandlerAccessor decoderAccessor) {
				channel.attr(INBOUND_STATE).set(decoderAccessor.neo$getState());
				return decoderAccessor.neo$getState();
			}
			decoder = channel.pipeline().get("inbound_config");
			if (decoder instanceof DecoderHandlerAccessor decoderAccessor) {
				channel.attr(INBOUND_STATE).set(decoderAccessor.neo$getState());
				return decoderAccessor.neo$getState();
			}
			return channel.attr(INBOUND_STATE).get();
		}
		return null;
	}
}
