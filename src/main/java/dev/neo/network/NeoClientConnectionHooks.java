package dev.neo.network;

import dev.neo.NeoClient;
import dev.neo.mixin.ClientConnectionAccessor;
import dev.neo.mixin.DecoderHandlerAccessor;
import dev.neo.mixin.EncoderHandlerAccessor;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.util.AttributeKey;

import net.minecraft.class_2535;
import net.minecraft.class_2596;
import net.minecraft.class_7648;
import net.minecraft.class_9127;

/**
 * Client twin of NeoServerConnectionHooks: the client mixins hand every observation to the
 * DualConnectionManager through here. Until NeoClient has initialized, each hook does nothing and
 * leaves the game's own handling in place.
 */
public final class NeoClientConnectionHooks {
	private static final AttributeKey<class_9127<?>> INBOUND_STATE = AttributeKey.valueOf("neo_inbound_state");
	private static final AttributeKey<class_9127<?>> OUTBOUND_STATE = AttributeKey.valueOf("neo_outbound_state");

	private NeoClientConnectionHooks() {
	}

	public static void onChannelActive(class_2535 connection) {
		DualConnectionManager manager = NeoClient.network();
		Channel channel = channel(connection);
		if (manager != null) {
			manager.onNettyChannelActive(connection, channel == null ? null : channel.remoteAddress());
		}
	}

	/**
	 * True when failover took over and the game must not handle the inactive channel.
	 */
	public static boolean onChannelInactive(class_2535 connection) {
		DualConnectionManager manager = NeoClient.network();
		return manager != null && manager.onNettyChannelInactive(connection);
	}

	public static void onException(Throwable throwable) {
		DualConnectionManager manager = NeoClient.network();
		if (manager != null) {
			manager.onNettyException(throwable);
		}
	}

	public static void onOutboundPacket(class_2596<?> packet) {
		DualConnectionManager manager = NeoClient.network();
		if (manager != null) {
			manager.onOutboundPacket(packet);
		}
	}

	public static void onInboundPacket(class_2596<?> packet) {
		DualConnectionManager manager = NeoClient.network();
		if (manager != null) {
			manager.onInboundPacket(packet);
		}
	}

	public static void onOutboundPacketId(int packetId) {
		DualConnectionManager manager = NeoClient.network();
		if (manager != null) {
			manager.onOutboundPacketId(packetId);
		}
	}

	public static void onInboundPacketId(int packetId) {
		DualConnectionManager manager = NeoClient.network();
		if (manager != null) {
			manager.onInboundPacketId(packetId);
		}
	}

	public static void onEncodedOutboundPacket(int packetId, byte[] encodedPacket) {
		DualConnectionManager manager = NeoClient.network();
		if (manager != null) {
			manager.onEncodedOutboundPacket(packetId, encodedPacket);
		}
	}

	/**
	 * True when the packet waits for its marker and the game must not handle it now.
	 */
	public static boolean tryQueuePrimaryInbound(class_2535 connection, class_2596<?> packet) {
		DualConnectionManager manager = NeoClient.network();
		return manager != null && manager.tryQueuePrimaryInbound(connection, packet);
	}

	/**
	 * Also true while a closed channel is still registered: its channelInactive, which decides on
	 * failover, has not run yet, and the game's tick tries again.
	 */
	public static boolean shouldSuppressDisconnection(class_2535 connection) {
		DualConnectionManager manager = NeoClient.network();
		Channel channel = channel(connection);
		return manager != null && (manager.shouldSuppressDisconnection(connection) || channel != null && channel.isRegistered());
	}

	/**
	 * While failover holds the closed primary, every send goes to the secondary lane. True means
	 * the game must not send the packet itself: it was routed, or routing failed and failover was
	 * released.
	 */
	public static boolean routeSendDuringFailover(class_2535 connection, class_2596<?> packet, class_7648 callbacks) {
		DualConnectionManager manager = NeoClient.network();
		if (manager == null || !manager.shouldSuppressDisconnection(connection)) {
			return false;
		}
		Channel channel = channel(connection);
		if (manager.tryRoutePacketToSecondary(packet, channel == null ? null : outboundState(channel))) {
			if (callbacks != null) {
				callbacks.method_45083();
			}
			return true;
		}
		return manager.releaseFailoverAfterRoutingFailure(connection);
	}

	/**
	 * A packet the manager queued on the secondary lane gets a succeeded future; anything else is
	 * written to the primary channel as usual. Packets with callbacks stay on the primary outside
	 * failover, as on the server.
	 */
	public static ChannelFuture routeOrWritePrimary(Channel channel, Object message, boolean flush, class_7648 callbacks) {
		DualConnectionManager manager = NeoClient.network();
		if (manager != null
				&& channel != null
				&& message instanceof class_2596<?> packet
				&& (callbacks == null || manager.shouldSuppressDisconnection())
				&& manager.tryRoutePacketToSecondary(packet, outboundState(channel))) {
			return channel.newSucceededFuture();
		}
		return flush ? channel.writeAndFlush(message) : channel.write(message);
	}

	/**
	 * Checks the "decoder" handler first, then "inbound_config"; once a closed channel's pipeline
	 * is cleared, the state last found there.
	 */
	public static class_9127<?> inboundState(class_2535 connection) {
		Channel channel = channel(connection);
		return channel == null ? null : state(channel, INBOUND_STATE, "decoder", "inbound_config");
	}

	private static class_9127<?> outboundState(Channel channel) {
		return state(channel, OUTBOUND_STATE, "encoder", "outbound_config");
	}

	private static class_9127<?> state(Channel channel, AttributeKey<class_9127<?>> kept, String... handlerNames) {
		for (String name : handlerNames) {
			var handler = channel.pipeline().get(name);
			if (handler instanceof DecoderHandlerAccessor decoder) {
				channel.attr(kept).set(decoder.neo$getState());
				break;
			}
			if (handler instanceof EncoderHandlerAccessor encoder) {
				channel.attr(kept).set(encoder.neo$getState());
				break;
			}
		}
		return channel.attr(kept).get();
	}

	private static Channel channel(class_2535 connection) {
		if (connection instanceof ClientConnectionAccessor accessor) {
			return accessor.neo$getChannel();
		}
		return null;
	}
}
