/*
 * Hooks into server connection code that decide whether an outgoing packet goes over the primary
 * channel or as a frame through the session's secondary writer. Every check that fails falls back
 * to a plain write or writeAndFlush on the primary channel. Those checks are a missing bridge,
 * config, session, secondary writer or outbound state, disabled config flags, or a packet that
 * cannot be encoded. A packet is encoded with the channel's current outbound state only to get its
 * id and bytes; the id drives PacketRoutePolicy. Once the primary channel goes inactive, failover
 * forces sends onto the secondary lane, and a failed secondary send ends failover.
 */
package dev.neo.server;

import dev.neo.Neo;
import dev.neo.NeoServer;
import dev.neo.config.NeoNetworkConfig;
import dev.neo.mixin.ClientConnectionAccessor;
import dev.neo.mixin.EncoderHandlerAccessor;
import dev.neo.network.ConnectionRole;
import dev.neo.network.MinecraftStatusCodec;
import dev.neo.network.NeoCapabilityState;
import dev.neo.network.NeoCodecCaptureGuard;
import dev.neo.network.PacketRoutePolicy;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.util.AttributeKey;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import net.minecraft.class_2535;
import net.minecraft.class_2596;
import net.minecraft.class_7648;
import net.minecraft.class_9127;

public final class NeoServerConnectionHooks {
	/**
	 * Per-channel cache of the last outbound state found in the pipeline, read when the encoder
	 * handlers are no longer present.
	 */
	private static final AttributeKey<class_9127<?>> OUTBOUND_STATE = AttributeKey.valueOf("neo_outbound_state");

	private NeoServerConnectionHooks() {
	}

	public static ChannelFuture routeOrWritePrimary(Channel channel, Object message, boolean flush, class_7648 resultSender) {
		if (channel == null || !(message instanceof class_2596<?> packet)) {
			return flush ? channel.writeAndFlush(message) : channel.write(message);
		}

		NeoServerMultiplexBridge bridge = NeoServer.bridge();
		NeoNetworkConfig config = NeoServer.config();
		if (bridge == null || config == null || !config.dual_tcp || !config.experimental_packet_split) {
			return flush ? channel.writeAndFlush(message) : channel.write(message);
		}

		// Sessions are found by the primary channel's id, as registered in
		// NeoServerMultiplexBridge.registerSession.
		NeoServerSession session = bridge.sessionForPrimaryChannel(channel);
		class_9127<?> outboundState = outboundState(channel);
		if (session == null || !session.hasSecondaryWriter() || outboundState == null) {
			return flush ? channel.writeAndFlush(message) : channel.write(message);
		}

		// A null result means the packet was not taken by the secondary lane, so it is written
		// normally below.
		ChannelFuture future = routeOrWriteNeo(channel, message, packet, outboundState, config, session, flush, resultSender);
		if (future != null) {
			return future;
		}
		return flush ? channel.writeAndFlush(message) : channel.write(message);
	}

	/**
	 * Returns the session's answer to entering failover; false when the connection has no session.
	 */
	public static boolean onChannelInactive(class_2535 connection) {
		NeoServerSession session = session(connection);
		return session != null && session.enterPrimaryFailover();
	}

	/**
	 * Disconnection is held back while failover is active and a secondary writer can still carry
	 * packets, and while a closed channel is still registered, so its channelInactive has decided
	 * on failover first.
	 */
	public static boolean shouldSuppressDisconnection(class_2535 connection) {
		NeoServerSession session = session(connection);
		Channel channel = primaryChannel(connection);
		return session != null && (session.primaryFailoverActive() && session.hasSecondaryWriter() || channel != null && channel.isRegistered());
	}

	public static boolean routeSendDuringFailover(class_2535 connection, class_2596<?> packet, class_7648 resultSender) {
		NeoServerSession session = session(connection);
		NeoNetworkConfig config = NeoServer.config();
		Channel channel = primaryChannel(connection);
		class_9127<?> outboundState = channel == null ? null : outboundState(channel);
		// All of these must hold: a session in failover with a secondary writer and a known
		// outbound state. Otherwise false leaves the send to the caller.
		if (session == null || config == null || !session.primaryFailoverActive() || !session.hasSecondaryWriter() || outboundState == null) {
			return false;
		}
		// forceSecondary skips the route policy, so every encodable packet goes to the secondary
		// writer while failing over.
		boolean routed = tryRoutePacket(session, packet, outboundState, config, true);
		if (routed && resultSender != null) {
			// resultSender is invoked here because the packet never passes through the primary
			// channel's write.
			resultSender.method_45083();
		} else if (!routed) {
			session.leavePrimaryFailover();
			return true;
		}
		return routed;
	}

	private static ChannelFuture routeOrWriteNeo(Channel channel, Object message, class_2596<?> packet, class_9127<?> outboundState, NeoNetworkConfig config, NeoServerSession session, boolean flush, class_7648 resultSender) {
		EncodedPacket encoded = encodePacket(packet, outboundState);
		if (encoded == null) {
			return null;
		}
		boolean failover = session.primaryFailoverActive();
		// Role order: a packet with a resultSender goes primary unless failing over, failover
		// forces secondary, and only otherwise does the policy choose. For example, a packet with
		// a sender outside failover goes primary whatever the policy says.
		ConnectionRole role = resultSender != null && !failover
				? ConnectionRole.PRIMARY
				: failover
				? ConnectionRole.SECONDARY
				: PacketRoutePolicy.route(encoded.packetId(), config.parsedMode(), config.prefer_lower_ping, -1, 0, true, NeoCapabilityState.NEO_MULTIPLEX_READY, true);
		if (role == ConnectionRole.SECONDARY) {
			if (session.sendClientboundFrame(encoded.packetId(), encoded.encoded())) {
				return channel.newSucceededFuture();
			}
			// A failed secondary send during failover ends failover before the caller falls back
			// to the primary channel.
			if (failover) {
				session.leavePrimaryFailover();
			}
			return null;
		}

		ChannelFuture future = flush ? channel.writeAndFlush(message) : channel.write(message);
		// The marker carries the packet id and is sent only after the primary write succeeds.
		future.addListener(result -> {
			if (result.isSuccess()) {
				session.sendPrimaryMarker(encoded.packetId());
			}
		});
		return future;
	}

	private static boolean tryRoutePacket(NeoServerSession session, class_2596<?> packet, class_9127<?> outboundState, NeoNetworkConfig config, boolean forceSecondary) {
		EncodedPacket encoded = encodePacket(packet, outboundState);
		if (encoded == null) {
			return false;
		}
		ConnectionRole role = forceSecondary
				? ConnectionRole.SECONDARY
				: PacketRoutePolicy.route(encoded.packetId(), config.parsedMode(), config.prefer_lower_ping, -1, 0, true, NeoCapabilityState.NEO_MULTIPLEX_READY, true);
		// The frame is sent only when the role is SECONDARY; any other role returns false without
		// sending.
		return role == ConnectionRole.SECONDARY && session.sendClientboundFrame(encoded.packetId(), encoded.encoded());
	}

	private static EncodedPacket encodePacket(class_2596<?> packet, class_9127<?> outboundState) {
		// When packet.method_55943() is true, the packet is not encoded and stays on the primary
		// path.
		if (packet == null || packet.method_55943()) {
			return null;
		}
		try {
			ByteBuf buffer = Unpooled.buffer();
			try {
				// The encode runs inside NeoCodecCaptureGuard.callSuppressed, using the codec
				// returned by the state's comp_2236.
				NeoCodecCaptureGuard.callSuppressed(() -> {
					((class_9127) outboundState).comp_2236().encode(buffer, packet);
					return null;
				});
				byte[] encoded = new byte[buffer.readableBytes()];
				buffer.getBytes(buffer.readerIndex(), encoded);
				// The packet id is the VarInt at the start of the encoded bytes, which are sent
				// whole, id included.
				int packetId = MinecraftStatusCodec.readVarInt(new DataInputStream(new ByteArrayInputStream(encoded)));
				return new EncodedPacket(packetId, encoded);
			} finally {
				// The heap buffer is released in finally; the copied array stays valid after that.
				buffer.release();
			}
		} catch (Exception exception) {
			// Any encode failure is logged at debug level and yields null, so callers fall back to
			// the primary channel.
			Neo.LOGGER.debug("Could not route server packet to Neo secondary lane.", exception);
			return null;
		}
	}

	private static NeoServerSession session(class_2535 connection) {
		Channel channel = primaryChannel(connection);
		NeoServerMultiplexBridge bridge = NeoServer.bridge();
		return bridge == null || channel == null ? null : bridge.sessionForPrimaryChannel(channel);
	}

	private static Channel primaryChannel(class_2535 connection) {
		// Connections that do not implement the accessor have no channel here, and so no session.
		if (connection instanceof ClientConnectionAccessor accessor) {
			return accessor.neo$getChannel();
		}
		return null;
	}

	/**
	 * Tries the "encoder" handler first, then "outbound_config"; once a closed channel's pipeline
	 * is cleared, the state last found there.
	 */
	private static class_9127<?> outboundState(Channel channel) {
		var handler = channel.pipeline().get("encoder");
		if (handler instanceof EncoderHandlerAccessor accessor) {
			channel.attr(OUTBOUND_STATE).set(accessor.neo$getState());
			return accessor.neo$getState();
		}
		handler = channel.pipeline().get("outbound_config");
		if (handler instanceof EncoderHandlerAccessor accessor) {
			channel.attr(OUTBOUND_STATE).set(accessor.neo$getState());
			return accessor.neo$getState();
		}
		return channel.attr(OUTBOUND_STATE).get();
	}

	private record EncodedPacket(int packetId, byte[] encoded) {
	}
}
