/*
 * Tests NeoSamePortMultiplexHandler on a Netty EmbeddedChannel. There it sits just before a
 * placeholder "splitter" handler and decides from the first inbound bytes whether a connection
 * carries vanilla traffic or is a multiplex lane. Vanilla bytes must pass on unchanged, and the
 * detector leaves the pipeline. A hello for a session registered in the bridge is acked and its
 * PACKET frames reach that session; a hello for an unknown session gets an ERROR frame and the
 * channel closes. The outbound helper decodes the handler's replies for the assertions.
 */
package dev.neo.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.neo.network.NeoFrameType;
import dev.neo.network.NeoMultiplexCodec;
import dev.neo.network.NeoMultiplexFrame;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class NeoSamePortMultiplexHandlerTest {
	private final NeoServerMultiplexBridge bridge = new NeoServerMultiplexBridge();

	@AfterEach
	void close() {
		this.bridge.close();
	}

	@Test
	void vanillaTrafficPassesThroughUntouched() {
		EmbeddedChannel channel = channel();
		// A vanilla handshake delivered in two chunks after its first byte, so detection has to
		// cope with a partial first read.
		byte[] handshake = {16, 0, (byte) 0xFF, 0x05, 9, '1', '2', '7', '.', '0', '.', '0', '.', '1', 0x63, (byte) 0xDD, 2};
		channel.writeInbound(Unpooled.wrappedBuffer(Arrays.copyOf(handshake, 1)), Unpooled.wrappedBuffer(Arrays.copyOfRange(handshake, 1, handshake.length)));

		// Once it has seen vanilla bytes, the detector has removed itself from the pipeline.
		assertNull(channel.pipeline().get("neo_multiplex_detector"));
		ByteBuf first = channel.readInbound();
		ByteBuf rest = channel.readInbound();
		// Both chunks reach the next handler unchanged, and nothing is sent back.
		assertArrayEquals(handshake, concat(first, rest));
		assertNull(channel.readOutbound());
	}

	@Test
	void helloForAKnownSessionIsAckedAndItsPacketFramesReachTheSession() throws Exception {
		// Registered without a server or handler; only its frame sequencing is exercised here.
		NeoServerSession session = this.bridge.registerSession(null, null);
		EmbeddedChannel channel = channel();
		byte[] hello = NeoMultiplexCodec.encodeFrame(NeoMultiplexCodec.hello(session.sessionId(), "split"));
		// The first 10 bytes of the hello are not enough to act on, so nothing is answered yet.
		channel.writeInbound(Unpooled.wrappedBuffer(Arrays.copyOf(hello, 10)));
		assertNull(channel.readOutbound());
		channel.writeInbound(Unpooled.wrappedBuffer(Arrays.copyOfRange(hello, 10, hello.length)));
		NeoMultiplexFrame helloAck = outbound(channel);
		assertEquals(NeoFrameType.ACK, helloAck.type());
		// The hello ack carries packet id -1, while packet acks echo the packet's own id, 40
		// below.
		assertEquals(-1, helloAck.packetId());

		channel.writeInbound(Unpooled.wrappedBuffer(NeoMultiplexCodec.encodeFrame(new NeoMultiplexFrame(NeoFrameType.PACKET, 0L, 40, new byte[] {40}))));
		NeoMultiplexFrame ack = outbound(channel);
		assertEquals(NeoFrameType.ACK, ack.type());
		assertEquals(40, ack.packetId());
		// Sequence 0 was already taken through the channel, so offering it again directly reports
		// a duplicate.
		assertEquals(NeoServerSession.ServerboundFrameResult.ACK_DUPLICATE, session.acceptServerboundPacketFrame(new NeoMultiplexFrame(NeoFrameType.PACKET, 0L, 40, new byte[] {40})));

		// Sequence 5 skips ahead of the expected 1. It gets an "out-of-order" error, but the
		// channel stays open.
		channel.writeInbound(Unpooled.wrappedBuffer(NeoMultiplexCodec.encodeFrame(new NeoMultiplexFrame(NeoFrameType.PACKET, 5L, 40, new byte[] {40}))));
		assertEquals("out-of-order", new String(outbound(channel).payload(), StandardCharsets.UTF_8));
		assertTrue(channel.isOpen());

		channel.close();
		// Once the lane channel is closed, the session refuses to enter failover.
		assertFalse(session.enterPrimaryFailover());
	}

	@Test
	void anUnknownSessionGetsAnErrorAndTheChannelCloses() throws Exception {
		EmbeddedChannel channel = channel();
		channel.writeInbound(Unpooled.wrappedBuffer(NeoMultiplexCodec.encodeFrame(NeoMultiplexCodec.hello("nope", "split"))));
		NeoMultiplexFrame error = outbound(channel);
		assertEquals(NeoFrameType.ERROR, error.type());
		// The error names the reason, and the channel is closed after it is sent.
		assertEquals("unknown-session", new String(error.payload(), StandardCharsets.UTF_8));
		assertFalse(channel.isOpen());
	}

	private EmbeddedChannel channel() {
		EmbeddedChannel channel = new EmbeddedChannel();
		channel.pipeline().addLast("splitter", new ChannelInboundHandlerAdapter());
		// Vanilla bytes pass the detector into the splitter, where readInbound picks them up.
		channel.pipeline().addBefore("splitter", "neo_multiplex_detector", new NeoSamePortMultiplexHandler(this.bridge));
		return channel;
	}

	private static NeoMultiplexFrame outbound(EmbeddedChannel channel) throws Exception {
		// Runs pending tasks first, so replies written from scheduled tasks are flushed before
		// reading.
		channel.runPendingTasks();
		ByteBuf frame = channel.readOutbound();
		byte[] bytes = ByteBufUtil.getBytes(frame);
		// The bytes are already copied, so the buffer is released to keep Netty's reference count
		// balanced.
		frame.release();
		// Drops the first byte of the encoded frame and decodes the rest as a frame payload.
		return NeoMultiplexCodec.decodePayload(Arrays.copyOfRange(bytes, 1, bytes.length));
	}

	private static byte[] concat(ByteBuf first, ByteBuf rest) {
		// Copies the readable bytes of both buffers, first then rest, into one array.
		byte[] bytes = new byte[first.readableBytes() + rest.readableBytes()];
		first.readBytes(bytes, 0, first.readableBytes());
		rest.readBytes(bytes, bytes.length - rest.readableBytes(), rest.readableBytes());
		return bytes;
	}
}
