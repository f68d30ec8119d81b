/*
 * Round-trips multiplex frames and status packets through in-memory streams and checks that
 * malformed input throws. The first test writes three frames back to back and reads them in order.
 * The second corrupts one encoded ACK body at a time. The third pins the handshake bytes and the
 * status packet framing.
 */
package dev.neo.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CodecTest {
	@Test
	void multiplexFramesRoundTripThroughAStream() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(bytes);
		// The three frames are written back to back, so read must stop exactly at each frame's end
		// for the next one to decode.
		NeoMultiplexCodec.write(output, new NeoMultiplexFrame(NeoFrameType.PACKET, 7L, 0x28, new byte[] {1, 2, 3}));
		NeoMultiplexCodec.write(output, NeoMultiplexCodec.hello("session-1", "split"));
		NeoMultiplexCodec.write(output, NeoMultiplexCodec.ping(3L, 123_456L));

		DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		NeoMultiplexFrame packet = NeoMultiplexCodec.read(input);
		assertEquals(NeoFrameType.PACKET, packet.type());
		assertEquals(7L, packet.sequence());
		assertEquals(0x28, packet.packetId());
		assertArrayEquals(new byte[] {1, 2, 3}, packet.payload());
		assertEquals(new NeoMultiplexHello("session-1", "split"), NeoMultiplexCodec.readHello(NeoMultiplexCodec.read(input)));
		assertEquals(123_456L, NeoMultiplexCodec.pongPayloadMillis(NeoMultiplexCodec.read(input)));
		// A PACKET frame makes readHello throw IllegalArgumentException, not IOException.
		assertThrows(IllegalArgumentException.class, () -> NeoMultiplexCodec.readHello(packet));
	}

	@Test
	void malformedMultiplexBodiesAreRejected() throws IOException {
		byte[] frame = NeoMultiplexCodec.encodeFrame(new NeoMultiplexFrame(NeoFrameType.ACK, 1L, -1, new byte[0]));
		// With an empty payload the body is 25 bytes, so the VarInt length is one byte and
		// dropping byte 0 leaves just the body.
		byte[] body = Arrays.copyOfRange(frame, 1, frame.length);
		assertEquals(25, body.length);

		byte[] badMagic = body.clone();
		// Byte 0 is the first byte of the magic.
		badMagic[0] = 'X';
		byte[] badVersion = body.clone();
		// Bytes 4 to 7 are the big-endian version int, so setting byte 7 to 2 makes the version 2.
		badVersion[7] = 2;
		assertThrows(IOException.class, () -> NeoMultiplexCodec.decodePayload(badMagic));
		assertThrows(IOException.class, () -> NeoMultiplexCodec.decodePayload(badVersion));
		// A 24-byte body is one byte short of HEADER_BYTES.
		assertThrows(IOException.class, () -> NeoMultiplexCodec.decodePayload(Arrays.copyOf(body, 24)));
		// The length byte 25 passes the check, but only 19 body bytes follow, so readFully hits
		// end of stream.
		assertThrows(IOException.class, () -> NeoMultiplexCodec.read(new DataInputStream(new ByteArrayInputStream(Arrays.copyOf(frame, 20)))));
		// A 4-byte PONG payload is shorter than a long.
		assertThrows(IOException.class, () -> NeoMultiplexCodec.pongPayloadMillis(new NeoMultiplexFrame(NeoFrameType.PONG, 0L, -1, new byte[4])));
	}

	@Test
	void statusPacketsUseTheGamesWireFormat() throws IOException {
		// 767 takes two VarInt bytes: 767 & 0x7F is 127, written as 0xFF with the continuation
		// bit, and 767 >>> 7 is 5.
		byte[] handshake = MinecraftStatusCodec.handshakePayload(new ServerEndpoint("ab", 25565), 767);
		// id 0, VarInt 767, "ab", port 0x63DD, next state 1
		assertArrayEquals(new byte[] {0, (byte) 0xFF, 0x05, 2, 'a', 'b', 0x63, (byte) 0xDD, 1}, handshake);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(bytes);
		// A status response: id 0, then the string "{}" after its length 2.
		MinecraftStatusCodec.writePacket(output, new byte[] {0, 2, '{', '}'});
		MinecraftStatusCodec.writePacket(output, MinecraftStatusCodec.pingPayload(99L));
		DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		assertEquals("{}", MinecraftStatusCodec.statusJson(MinecraftStatusCodec.readPacket(input)));
		// After readPacket strips the length, the ping is id 1 plus an 8-byte long, 9 bytes in
		// all.
		byte[] pong = MinecraftStatusCodec.readPacket(input);
		assertEquals(9, pong.length);
		assertEquals(1, pong[0]);

		// statusJson rejects the ping's id 1.
		assertThrows(IOException.class, () -> MinecraftStatusCodec.statusJson(pong));
		// The string claims 9 bytes but only one is left in the packet.
		assertThrows(IOException.class, () -> MinecraftStatusCodec.statusJson(new byte[] {0, 9, '{'}));
		// Five bytes all carry the continuation bit, so a sixth would be needed and readVarInt
		// throws.
		assertThrows(IOException.class, () -> MinecraftStatusCodec.readVarInt(new DataInputStream(new ByteArrayInputStream(new byte[] {-1, -1, -1, -1, -1, 1}))));
	}
}
