/*
 * Sniffs the first bytes on the shared game port and either takes the connection over as a
 * multiplex secondary lane or removes itself so the bytes reach the normal pipeline. A frame must
 * start with a VarInt length, followed by the magic number, or the handler steps aside. The first
 * accepted frame must be a HELLO naming a session the bridge knows. That attaches a writer which
 * posts the session's outbound frames onto this channel's event loop. Later frames are answered or
 * handed to the session. `session` and `attachedWriter` are per-channel state, and channelInactive
 * uses them to detach the writer.
 */
package dev.neo.server;

import dev.neo.network.NeoFrameType;
import dev.neo.network.NeoMultiplexCodec;
import dev.neo.network.NeoMultiplexFrame;
import dev.neo.network.NeoMultiplexHello;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.nio.charset.StandardCharsets;
import java.util.List;

public final class NeoSamePortMultiplexHandler extends ByteToMessageDecoder {
	// ASCII "NMPX" at the start of every multiplex frame payload
	private static final int MAGIC = 0x4e4d_5058;
	/**
	 * Upper bound on a frame body; larger prefixes, and prefixes that never terminate, are treated
	 * as non-multiplex traffic.
	 */
	private static final int MAX_FRAME_BYTES = 2 * 1024 * 1024;

	private final NeoServerMultiplexBridge bridge;
	/**
	 * Null until a valid HELLO arrives; while null, only a HELLO frame is accepted.
	 */
	private NeoServerSession session;
	private NeoServerSession.NeoFrameWriter attachedWriter;

	public NeoSamePortMultiplexHandler(NeoServerMultiplexBridge bridge) {
		this.bridge = bridge;
	}

	@Override
	protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
		// Returning without consuming lets ByteToMessageDecoder call decode again once more bytes
		// have accumulated.
		FramePrefix prefix = peekPrefix(in);
		if (prefix == null) {
			return;
		}
		// Lengths outside HEADER_BYTES..MAX_FRAME_BYTES cannot be a multiplex frame here, so the
		// bytes go on unread.
		if (prefix.length() < NeoMultiplexCodec.HEADER_BYTES || prefix.length() > MAX_FRAME_BYTES) {
			passThrough(ctx, in);
			return;
		}
		// The magic is checked as soon as its 4 bytes are present, before waiting for the whole
		// body, so ordinary traffic is handed off early.
		int magicOffset = in.readerIndex() + prefix.bytes();
		if (in.readableBytes() < prefix.bytes() + 4) {
			return;
		}
		if (in.getInt(magicOffset) != MAGIC) {
			passThrough(ctx, in);
			return;
		}
		if (in.readableBytes() < prefix.bytes() + prefix.length()) {
			return;
		}

		// Only now is anything consumed: the prefix is skipped and exactly `length` bytes are
		// copied, leaving any following frame in the buffer for the next call.
		in.skipBytes(prefix.bytes());
		byte[] body = new byte[prefix.length()];
		in.readBytes(body);
		handleFrame(ctx, NeoMultiplexCodec.decodePayload(body));
	}

	private void handleFrame(ChannelHandlerContext ctx, NeoMultiplexFrame frame) throws Exception {
		// Errors before a session exists close the channel once written; errors after that leave
		// it open.
		if (session == null) {
			if (frame.type() != NeoFrameType.HELLO) {
				writeError(ctx, "hello-required", true);
				return;
			}
			NeoMultiplexHello hello = NeoMultiplexCodec.readHello(frame);
			session = bridge.session(hello.session());
			if (session == null) {
				writeError(ctx, "unknown-session", true);
				return;
			}
			// The session may call this writer from other threads, so the write is queued on the
			// channel's executor. The writer returns true when the frame is queued, not when it is
			// sent, and false once the channel is closed. A failed write closes the channel.
			attachedWriter = outboundFrame -> {
				if (!ctx.channel().isOpen()) {
					return false;
				}
				ctx.executor().execute(() -> {
					try {
						writeFrame(ctx, outboundFrame, false);
					} catch (Exception exception) {
						ctx.close();
					}
				});
				return true;
			};
			session.attachSecondaryWriter(attachedWriter);
			// The HELLO is acknowledged with its own sequence and packet id -1 only after the
			// writer is attached.
			writeFrame(ctx, new NeoMultiplexFrame(NeoFrameType.ACK, frame.sequence(), -1, new byte[0]), false);
			return;
		}

		switch (frame.type()) {
			// PONG echoes the PING's sequence, packet id and payload unchanged.
			case PING -> writeFrame(ctx, new NeoMultiplexFrame(NeoFrameType.PONG, frame.sequence(), frame.packetId(), frame.payload()), false);
			case PACKET -> {
				NeoServerSession.ServerboundFrameResult result = session.acceptServerboundPacketFrame(frame);
				if (result.ack()) {
					writeFrame(ctx, new NeoMultiplexFrame(NeoFrameType.ACK, frame.sequence(), frame.packetId(), new byte[0]), false);
				} else {
					writeError(ctx, "out-of-order", false);
				}
			}
			case ACK -> session.ackClientboundFrame(frame);
			case HELLO -> writeError(ctx, "duplicate-hello", false);
			default -> {
			}
		}
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		// Local copies so both values are checked and used as one pair.
		NeoServerSession currentSession = session;
		NeoServerSession.NeoFrameWriter currentWriter = attachedWriter;
		if (currentSession != null && currentWriter != null) {
			currentSession.detachSecondaryWriter(currentWriter);
		}
		super.channelInactive(ctx);
	}

	private void passThrough(ChannelHandlerContext ctx, ByteBuf in) {
		// Removing this decoder sends later reads straight to the next handler. readRetainedSlice
		// consumes what is buffered, so it is forwarded once, and the retain keeps it valid after
		// the cumulation buffer is released.
		if (ctx.pipeline().context(this) != null) {
			ctx.pipeline().remove(this);
		}
		if (in.isReadable()) {
			ctx.fireChannelRead(in.readRetainedSlice(in.readableBytes()));
		}
	}

	private void writeError(ChannelHandlerContext ctx, String message, boolean close) throws Exception {
		// Error frames use sequence 0 and packet id -1, with the message as UTF-8 payload.
		writeFrame(ctx, new NeoMultiplexFrame(NeoFrameType.ERROR, 0, -1, message.getBytes(StandardCharsets.UTF_8)), close);
	}

	private void writeFrame(ChannelHandlerContext ctx, NeoMultiplexFrame frame, boolean close) throws Exception {
		ChannelFuture future = ctx.writeAndFlush(Unpooled.wrappedBuffer(NeoMultiplexCodec.encodeFrame(frame)));
		if (close) {
			// CLOSE closes the channel when the write completes, whether or not it succeeded.
			future.addListener(ChannelFutureListener.CLOSE);
		}
	}

	// Reads the VarInt length prefix without consuming it; null while more bytes are needed
	private FramePrefix peekPrefix(ByteBuf in) {
		int value = 0;
		int shift = 0;
		int start = in.readerIndex();
		for (int index = 0; index < 5; index++) {
			if (in.readableBytes() <= index) {
				return null;
			}
			int current = in.getUnsignedByte(start + index);
			// Each byte adds 7 low bits, least significant group first. For example, 0x96 0x01
			// gives 0x16 | (1 << 7) = 150 with a 2-byte prefix.
			value |= (current & 0x7f) << shift;
			if ((current & 0x80) == 0) {
				return new FramePrefix(value, index + 1);
			}
			shift += 7;
		}
		// Five bytes that all carry the continuation bit yield a length above MAX_FRAME_BYTES,
		// which makes decode pass the stream through.
		return new FramePrefix(MAX_FRAME_BYTES + 1, 5);
	}

	/**
	 * `length` is the decoded body size; `bytes` is how many bytes the VarInt prefix itself takes.
	 */
	private record FramePrefix(int length, int bytes) {
	}
}
