package dev.neo.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Frames of the secondary lane, the same bytes on the client lane, the server listener and the
 * same-port detector: a VarInt body length, then the body: int magic "NMPX", int version, byte
 * type (NeoFrameType ordinal), long sequence, int packet id, int payload length, payload.
 */
public final class NeoMultiplexCodec {
	private static final int MAGIC = 0x4E4D5058;
	private static final int VERSION = 1;
	/**
	 * The body of a frame with an empty payload.
	 */
	public static final int HEADER_BYTES = 25;
	private static final int MAX_FRAME_BYTES = 2 * 1024 * 1024;

	private NeoMultiplexCodec() {
	}

	/**
	 * The whole frame goes out in one write.
	 */
	public static void write(DataOutputStream output, NeoMultiplexFrame frame) throws IOException {
		output.write(encodeFrame(frame));
		output.flush();
	}

	public static NeoMultiplexFrame read(DataInputStream input) throws IOException {
		int length = MinecraftStatusCodec.readVarInt(input);
		if (length < HEADER_BYTES || length > MAX_FRAME_BYTES) {
			throw new IOException("Bad multiplex frame length " + length);
		}
		byte[] body = new byte[length];
		input.readFully(body);
		return decodePayload(body);
	}

	public static byte[] encodeFrame(NeoMultiplexFrame frame) throws IOException {
		byte[] payload = frame.payload() == null ? new byte[0] : frame.payload();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(HEADER_BYTES + payload.length + 5);
		DataOutputStream output = new DataOutputStream(bytes);
		MinecraftStatusCodec.writeVarInt(output, HEADER_BYTES + payload.length);
		output.writeInt(MAGIC);
		output.writeInt(VERSION);
		output.writeByte(frame.type().ordinal());
		output.writeLong(frame.sequence());
		output.writeInt(frame.packetId());
		output.writeInt(payload.length);
		output.write(payload);
		return bytes.toByteArray();
	}

	/**
	 * Decodes a frame body without its length prefix.
	 */
	public static NeoMultiplexFrame decodePayload(byte[] body) throws IOException {
		if (body == null || body.length < HEADER_BYTES) {
			throw new IOException("Truncated multiplex frame");
		}
		DataInputStream input = new DataInputStream(new ByteArrayInputStream(body));
		if (input.readInt() != MAGIC) {
			throw new IOException("Bad multiplex frame magic");
		}
		int version = input.readInt();
		if (version != VERSION) {
			throw new IOException("Unsupported multiplex version " + version);
		}
		int type = input.readUnsignedByte();
		if (type >= NeoFrameType.values().length) {
			throw new IOException("Unknown multiplex frame type " + type);
		}
		long sequence = input.readLong();
		int packetId = input.readInt();
		int length = input.readInt();
		if (length != body.length - HEADER_BYTES) {
			throw new IOException("Multiplex payload length " + length + " does not match the frame");
		}
		byte[] payload = new byte[length];
		input.readFully(payload);
		return new NeoMultiplexFrame(NeoFrameType.values()[type], sequence, packetId, payload);
	}

	/**
	 * HELLO: sequence 0, packet id -1, the session and the mode as strings.
	 */
	public static NeoMultiplexFrame hello(String session, String mode) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(bytes);
		MinecraftStatusCodec.writeString(output, session);
		MinecraftStatusCodec.writeString(output, mode);
		return new NeoMultiplexFrame(NeoFrameType.HELLO, 0L, -1, bytes.toByteArray());
	}

	public static NeoMultiplexHello readHello(NeoMultiplexFrame frame) throws IOException {
		if (frame == null || frame.type() != NeoFrameType.HELLO) {
			throw new IllegalArgumentException("Expected a HELLO frame");
		}
		DataInputStream input = new DataInputStream(new ByteArrayInputStream(frame.payload()));
		return new NeoMultiplexHello(MinecraftStatusCodec.readString(input), MinecraftStatusCodec.readString(input));
	}

	/**
	 * PING: packet id -1 and the send time, which the PONG carries back.
	 */
	public static NeoMultiplexFrame ping(long sequence, long nowMs) {
		return new NeoMultiplexFrame(NeoFrameType.PING, sequence, -1, ByteBuffer.allocate(Long.BYTES).putLong(nowMs).array());
	}

	public static long pongPayloadMillis(NeoMultiplexFrame frame) throws IOException {
		if (frame.payload() == null || frame.payload().length < Long.BYTES) {
			throw new IOException("Short multiplex PONG");
		}
		return ByteBuffer.wrap(frame.payload()).getLong();
	}
}
