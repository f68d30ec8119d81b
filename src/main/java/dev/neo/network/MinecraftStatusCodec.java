package dev.neo.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The game's server list ping on the wire: every packet is a VarInt length, then a VarInt packet
 * id and the body. Byte arrays here hold one packet, id first, without its length.
 */
public final class MinecraftStatusCodec {
	/**
	 * The largest packet the game accepts on the status path (three VarInt bytes).
	 */
	private static final int MAX_PACKET_BYTES = 2_097_151;

	private MinecraftStatusCodec() {
	}

	/**
	 * At most five bytes, seven bits each, low bits first: 0xAC 0x02 reads as 300.
	 */
	public static int readVarInt(DataInputStream input) throws IOException {
		int value = 0;
		for (int index = 0; index < 5; index++) {
			int current = input.readUnsignedByte();
			value |= (current & 0x7F) << (7 * index);
			if ((current & 0x80) == 0) {
				return value;
			}
		}
		throw new IOException("VarInt is longer than 5 bytes");
	}

	static void writeVarInt(DataOutputStream output, int value) throws IOException {
		while ((value & ~0x7F) != 0) {
			output.writeByte((value & 0x7F) | 0x80);
			value >>>= 7;
		}
		output.writeByte(value);
	}

	static void writeString(DataOutputStream output, String value) throws IOException {
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		writeVarInt(output, bytes.length);
		output.write(bytes);
	}

	/**
	 * Reads from an in-memory packet, so a length past the bytes left is a malformed packet.
	 */
	static String readString(DataInputStream input) throws IOException {
		int length = readVarInt(input);
		if (length < 0 || length > input.available()) {
			throw new IOException("String length " + length + " exceeds the packet");
		}
		byte[] bytes = new byte[length];
		input.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * The length prefix and the packet go out in one write.
	 */
	public static void writePacket(DataOutputStream output, byte[] packet) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(packet.length + 5);
		DataOutputStream framed = new DataOutputStream(bytes);
		writeVarInt(framed, packet.length);
		framed.write(packet);
		output.write(bytes.toByteArray());
		output.flush();
	}

	public static byte[] readPacket(DataInputStream input) throws IOException {
		int length = readVarInt(input);
		if (length <= 0 || length > MAX_PACKET_BYTES) {
			throw new IOException("Bad packet length " + length);
		}
		byte[] packet = new byte[length];
		input.readFully(packet);
		return packet;
	}

	/**
	 * Handshake, id 0: protocol version, host, port as an unsigned short, next state 1 (status).
	 */
	public static byte[] handshakePayload(ServerEndpoint target, int protocolVersion) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(bytes);
		writeVarInt(output, 0);
		writeVarInt(output, protocolVersion);
		writeString(output, target.host());
		output.writeShort(target.port());
		writeVarInt(output, 1);
		return bytes.toByteArray();
	}

	/**
	 * Ping, id 1, with a long the server sends back unchanged.
	 */
	public static byte[] pingPayload(long millis) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(9);
		DataOutputStream output = new DataOutputStream(bytes);
		output.writeByte(0x01);
		output.writeLong(millis);
		return bytes.toByteArray();
	}

	/**
	 * The JSON string of a status response, id 0.
	 */
	public static String statusJson(byte[] packet) throws IOException {
		DataInputStream input = new DataInputStream(new ByteArrayInputStream(packet));
		int packetId = readVarInt(input);
		if (packetId != 0) {
			throw new IOException("Unexpected status response id " + packetId);
		}
		return readString(input);
	}
}
