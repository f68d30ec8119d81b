/*
 * Registry of Neo sessions plus a plain TCP server that accepts secondary-lane clients on its own
 * port. Sessions are keyed by a random UUID string and, when the handler's channel can be
 * resolved, also by the primary channel's long id text. start binds the socket, and a single
 * daemon thread accepts connections. Each client is served on a daemon thread from a cached pool:
 * it must first send a HELLO naming a known session, then its frames are read in a loop until the
 * socket fails. tick drives reliable resends for every session, and close stops the socket and
 * both executors.
 */
package dev.neo.server;

import dev.neo.Neo;
import dev.neo.network.NeoFrameType;
import dev.neo.network.NeoMultiplexCodec;
import dev.neo.network.NeoMultiplexFrame;
import dev.neo.network.NeoMultiplexHello;

import io.netty.channel.Channel;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

public final class NeoServerMultiplexBridge implements Closeable {
	private final Map<String, NeoServerSession> sessions = new ConcurrentHashMap<>();
	/**
	 * Second index over the same session objects, used to find a session from its primary Netty
	 * channel.
	 */
	private final Map<String, NeoServerSession> primaryChannelSessions = new ConcurrentHashMap<>();
	private final ExecutorService acceptExecutor = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task, "Neo server secondary acceptor");
		thread.setDaemon(true);
		return thread;
	});
	private final ExecutorService clientExecutor = Executors.newCachedThreadPool(task -> {
		Thread thread = new Thread(task, "Neo server secondary lane");
		thread.setDaemon(true);
		return thread;
	});
	/**
	 * Volatile because start, close and isRunning may run on different threads than the accept
	 * loop.
	 */
	private volatile ServerSocket serverSocket;
	private volatile int port;

	public boolean start(int requestedPort) {
		if (requestedPort < 0) {
			return false;
		}
		// A socket that is already open makes start return true without rebinding, even if a
		// different port is requested.
		if (this.serverSocket != null && !this.serverSocket.isClosed()) {
			return true;
		}
		try {
			// A requested port of 0 binds a free ephemeral port; `port` then records the port
			// actually bound.
			ServerSocket socket = new ServerSocket(requestedPort);
			this.serverSocket = socket;
			this.port = socket.getLocalPort();
			this.acceptExecutor.submit(() -> acceptLoop(socket));
			Neo.LOGGER.info("Neo secondary multiplex server listening on port {}.", this.port);
			return true;
		} catch (IOException exception) {
			Neo.LOGGER.warn("Could not start Neo secondary multiplex server on port {}.", requestedPort, exception);
			return false;
		}
	}

	public boolean isRunning() {
		ServerSocket socket = this.serverSocket;
		return socket != null && !socket.isClosed();
	}

	public int port() {
		return this.port;
	}

	public NeoServerSession registerSession(MinecraftServer server, class_3244 handler) {
		String sessionId = UUID.randomUUID().toString();
		NeoServerSession session = new NeoServerSession(sessionId, server, handler);
		this.sessions.put(sessionId, session);
		Channel channel = NeoServerNetworkAccess.channel(handler);
		if (channel != null) {
			// Without a resolvable channel the session is still registered, but
			// sessionForPrimaryChannel cannot find it.
			this.primaryChannelSessions.put(channel.id().asLongText(), session);
		}
		return session;
	}

	public void removeSession(String sessionId) {
		if (sessionId == null) {
			return;
		}
		NeoServerSession removed = this.sessions.remove(sessionId);
		if (removed != null) {
			// Channel entries are matched by identity against the removed session, so every alias
			// of it goes too.
			this.primaryChannelSessions.entrySet().removeIf(entry -> entry.getValue() == removed);
		}
	}

	public void removeHandler(class_3244 handler) {
		this.sessions.entrySet().removeIf(entry -> {
			// Sessions whose belongsTo(handler) is true are dropped together with their
			// channel-index entries.
			boolean remove = entry.getValue() == null || entry.getValue().belongsTo(handler);
			if (remove) {
				this.primaryChannelSessions.entrySet().removeIf(channelEntry -> channelEntry.getValue() == entry.getValue());
			}
			return remove;
		});
	}

	NeoServerSession session(String sessionId) {
		return sessionId == null ? null : this.sessions.get(sessionId);
	}

	public NeoServerSession sessionForPrimaryChannel(Channel channel) {
		return channel == null ? null : this.primaryChannelSessions.get(channel.id().asLongText());
	}

	public void tick(long nowMs, long reliableResendTimeoutMs) {
		this.sessions.values().forEach(session -> session.tickClientboundReliability(nowMs, reliableResendTimeoutMs));
	}

	private void acceptLoop(ServerSocket socket) {
		// Closing the socket makes accept throw and ends the loop. An accept failure while the
		// socket is open is logged, and the loop keeps going.
		while (!socket.isClosed()) {
			try {
				Socket client = socket.accept();
				client.setTcpNoDelay(true);
				this.clientExecutor.submit(() -> handleClient(client));
			} catch (IOException exception) {
				if (!socket.isClosed()) {
					Neo.LOGGER.debug("Neo secondary accept failed.", exception);
				}
			}
		}
	}

	private void handleClient(Socket socket) {
		NeoServerSession session = null;
		NeoServerSession.NeoFrameWriter writer = null;
		// Try-with-resources closes the socket and streams on every exit, including
		// unknown-session and read failures.
		try (Socket client = socket;
				DataInputStream input = new DataInputStream(client.getInputStream());
				DataOutputStream output = new DataOutputStream(client.getOutputStream())) {
			NeoMultiplexFrame helloFrame = NeoMultiplexCodec.read(input);
			NeoMultiplexHello hello = NeoMultiplexCodec.readHello(helloFrame);
			session = this.sessions.get(hello.session());
			if (session == null) {
				// This error is written without a lock because no writer exists yet to share the
				// stream.
				writeError(output, "unknown-session");
				return;
			}

			// Serializes writes from this reading thread with writes the session makes through the
			// writer from other threads.
			Object outputLock = new Object();
			// Returns false once the socket is closed or a write throws, so the session can tell
			// this lane is gone.
			writer = outboundFrame -> {
				if (client.isClosed()) {
					return false;
				}
				try {
					synchronized (outputLock) {
						NeoMultiplexCodec.write(output, outboundFrame);
					}
					return true;
				} catch (IOException exception) {
					return false;
				}
			};
			session.attachSecondaryWriter(writer);
			synchronized (outputLock) {
				// The HELLO is acknowledged only after the writer is attached, so the session can
				// already send frames once the client sees the ACK.
				NeoMultiplexCodec.write(output, new NeoMultiplexFrame(NeoFrameType.ACK, helloFrame.sequence(), -1, new byte[0]));
			}

			while (!client.isClosed()) {
				// read blocks until a whole frame arrives; end of stream or a broken socket ends
				// the loop through the catch below.
				NeoMultiplexFrame frame = NeoMultiplexCodec.read(input);
				switch (frame.type()) {
					case PING -> {
						synchronized (outputLock) {
							NeoMultiplexCodec.write(output, new NeoMultiplexFrame(NeoFrameType.PONG, frame.sequence(), frame.packetId(), frame.payload()));
						}
					}
					case PACKET -> {
						NeoServerSession.ServerboundFrameResult result = session.acceptServerboundPacketFrame(frame);
						if (result.ack()) {
							synchronized (outputLock) {
								NeoMultiplexCodec.write(output, new NeoMultiplexFrame(NeoFrameType.ACK, frame.sequence(), frame.packetId(), new byte[0]));
							}
						} else {
							synchronized (outputLock) {
								writeError(output, "out-of-order");
							}
						}
					}
					case ACK -> session.ackClientboundFrame(frame);
					case HELLO -> {
						synchronized (outputLock) {
							writeError(output, "duplicate-hello");
						}
					}
					default -> {
					}
				}
			}
		} catch (IOException | IllegalArgumentException exception) {
			Neo.LOGGER.debug("Neo secondary client disconnected.", exception);
		} finally {
			// Detaching runs only if the writer was attached, so a client with an unknown session
			// leaves the session untouched.
			if (session != null && writer != null) {
				session.detachSecondaryWriter(writer);
			}
		}
	}

	private void writeError(DataOutputStream output, String message) throws IOException {
		// Error frames use sequence 0 and packet id -1, with the message as UTF-8 payload.
		NeoMultiplexCodec.write(output, new NeoMultiplexFrame(NeoFrameType.ERROR, 0, -1, message.getBytes(StandardCharsets.UTF_8)));
	}

	@Override
	public void close() {
		ServerSocket socket = this.serverSocket;
		if (socket != null) {
			try {
				// Closing the server socket unblocks the pending accept so the accept loop can
				// exit.
				socket.close();
			} catch (IOException ignored) {
			}
		}
		this.sessions.clear();
		this.primaryChannelSessions.clear();
		this.acceptExecutor.shutdownNow();
		this.clientExecutor.shutdownNow();
	}
}
