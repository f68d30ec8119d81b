/*
 * Host and port of a server, built from a socket address or parsed from text, with missing or
 * invalid ports replaced by 25565.
 */
package dev.neo.network;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public record ServerEndpoint(String host, int port) {
	public static final int DEFAULT_PORT = 25565;

	public static ServerEndpoint fromAddress(SocketAddress address) {
		// Null for non-inet addresses, a blank host or port 0; getHostString avoids a reverse
		// lookup.
		if (!(address instanceof InetSocketAddress inetSocketAddress)) return null;
		String host = inetSocketAddress.getHostString();
		int port = inetSocketAddress.getPort();
		if (host == null || host.isBlank() || port <= 0) return null;
		return new ServerEndpoint(host, port);
	}

	public static ServerEndpoint parse(String address) {
		if (address == null || address.isBlank()) return null;
		String trimmed = address.trim();
		// Bracketed IPv6: "[::1]:25566" gives host ::1 and port 25566, while "[::1]" gives the
		// default port.
		if (trimmed.startsWith("[")) {
			int end = trimmed.indexOf(']');
			if (end > 0) {
				String host = trimmed.substring(1, end);
				int port = DEFAULT_PORT;
				if (end + 2 <= trimmed.length() && trimmed.charAt(end + 1) == ':') {
					port = parsePort(trimmed.substring(end + 2));
				}
				return new ServerEndpoint(host, port);
			}
		}

		int separator = trimmed.lastIndexOf(':');
		// Only a single colon counts as a port separator, so a bare IPv6 "::1" stays whole as the
		// host with the default port.
		if (separator > 0 && trimmed.indexOf(':') == separator) {
			return new ServerEndpoint(trimmed.substring(0, separator), parsePort(trimmed.substring(separator + 1)));
		}

		return new ServerEndpoint(trimmed, DEFAULT_PORT);
	}

	private static int parsePort(String value) {
		try {
			int port = Integer.parseInt(value);
			// Out-of-range or non-numeric ports fall back to the default: "70000" and "abc" both
			// give 25565.
			return port > 0 && port <= 65535 ? port : DEFAULT_PORT;
		} catch (NumberFormatException ignored) {
			return DEFAULT_PORT;
		}
	}

	@Override
	public String toString() {
		return this.host + ":" + this.port;
	}
}
