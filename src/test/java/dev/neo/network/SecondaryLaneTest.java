/*
 * Runs SecondaryConnectionLane against real local sockets. The peers are a
 * NeoServerMultiplexBridge on a free port, a handwritten status responder, and a listener that
 * closes every connection it accepts. The tests cover the hello and ack path into a registered
 * session, demotion after repeated unknown-session errors, latency probing over the vanilla status
 * exchange, and a retry pause that survives stop and start. Results arrive asynchronously, so each
 * check after start polls through await.
 */
package dev.neo.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.neo.config.NeoNetworkConfig;
import dev.neo.server.NeoServerMultiplexBridge;
import dev.neo.server.NeoServerSession;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;

class SecondaryLaneTest {
	/**
	 * Upper bound for every await, so a condition that never holds fails the test instead of
	 * hanging it.
	 */
	private static final long TIMEOUT_MS = 10_000L;

	@Test
	void laneSendsHelloAndPacketFramesThatTheListenerAcksAndHandsToTheSession() throws Exception {
		List<Runnable> serverTasks = new CopyOnWriteArrayList<>();
		// execute only records tasks, so the test can count what the session passed to the server
		// thread.
		MinecraftServer server = new MinecraftServer() {
			@Override
			public void execute(Runnable task) {
				serverTasks.add(task);
			}
		};
		NeoServerMultiplexBridge bridge = new NeoServerMultiplexBridge();
		SecondaryConnectionLane lane = new SecondaryConnectionLane(new NeoNetworkConfig());
		try {
			// Port 0 lets the bridge pick a free port, which bridge.port() reads back.
			assertTrue(bridge.start(0));
			// The lane has to present this session's id in its hello; an unregistered id gets
			// unknown-session, as the next test shows.
			NeoServerSession session = bridge.registerSession(server, null);
			ServerEndpoint endpoint = new ServerEndpoint("127.0.0.1", bridge.port());
			lane.applyRemoteCapability(new NeoRemoteCapability(NeoCapabilityState.NEO_MULTIPLEX_READY, "split", session.sessionId(), endpoint));
			lane.start(endpoint);
			// Frames are offered only after the lane reports multiplex mode.
			await(lane::isMultiplexMode);

			assertTrue(lane.offerFrame(new NeoMultiplexFrame(NeoFrameType.PACKET, 0L, 40, new byte[] {40, 1})));
			// The ack arrives asynchronously, so it is awaited first; after that exactly one task
			// has reached the server.
			await(() -> lane.framesAcked() == 1L);
			assertEquals(1, serverTasks.size());
			// latencyMs() reads -1 with no measurement, as the probe test shows, so a value of 0
			// or more means a probe finished.
			await(() -> lane.latencyMs() >= 0L && lane.isRecentlyHealthy());
		} finally {
			lane.close();
			bridge.close();
		}
		assertFalse(bridge.isRunning());
	}

	@Test
	void anUnknownSessionGetsAnErrorAndRepeatedFailuresDemoteTheLane() throws Exception {
		NeoNetworkConfig config = new NeoNetworkConfig();
		// A threshold of 2 and a 500 ms probe interval let demotion happen well within the await
		// timeout.
		config.secondary_failure_fallback_threshold = 2;
		config.secondary_probe_interval_ms = 500;
		NeoServerMultiplexBridge bridge = new NeoServerMultiplexBridge();
		SecondaryConnectionLane lane = new SecondaryConnectionLane(config);
		try {
			assertTrue(bridge.start(0));
			ServerEndpoint endpoint = new ServerEndpoint("127.0.0.1", bridge.port());
			lane.applyRemoteCapability(new NeoRemoteCapability(NeoCapabilityState.NEO_MULTIPLEX_READY, "split", "no-such-session", endpoint));
			lane.start(endpoint);
			// The bridge answers each hello for the unknown session with an error; once the
			// threshold is reached, the lane demotes itself.
			await(lane::demotedToSingleFallback);
			assertTrue(lane.lastError().contains("unknown-session"), lane.lastError());
			// A demoted lane marks the peer as vanilla and refuses further frames.
			assertEquals(NeoCapabilityState.VANILLA_FALLBACK, lane.remoteCapability().state());
			assertFalse(lane.offerFrame(new NeoMultiplexFrame(NeoFrameType.PACKET, 0L, 40, new byte[] {40})));
		} finally {
			lane.close();
			bridge.close();
		}
	}

	@Test
	void statusProbeMeasuresLatencyAndRejectsAShortPong() throws Exception {
		try (ServerSocket status = new ServerSocket(0)) {
			// answerStatus serves exactly one connection and then returns.
			Thread server = new Thread(() -> answerStatus(status));
			server.setDaemon(true);
			server.start();
			NeoNetworkConfig config = new NeoNetworkConfig();
			// A 1000 ms interval spaces the two pings, so CONNECTED with a latency can be seen
			// before the bad pong arrives.
			config.secondary_probe_interval_ms = 1000;
			SecondaryConnectionLane lane = new SecondaryConnectionLane(config);
			try {
				lane.start(new ServerEndpoint("127.0.0.1", status.getLocalPort()));
				await(() -> lane.latencyMs() >= 0L);
				// The status JSON is an empty object with no neo section, so the peer stays
				// vanilla, yet one answered ping is enough for CONNECTED.
				assertEquals(NeoCapabilityState.VANILLA_FALLBACK, lane.remoteCapability().state());
				assertEquals(SecondaryLaneStatus.CONNECTED, lane.status());
				// The second ping gets a one-byte pong. The lane rejects it, fails, records the
				// error and resets latency to -1.
				await(() -> lane.status() == SecondaryLaneStatus.FAILED);
				assertEquals("Unexpected status pong", lane.lastError());
				assertEquals(-1L, lane.latencyMs());
			} finally {
				lane.close();
			}
		}
	}

	@Test
	void aLaneStoppedAndStartedAgainKeepsItsRetryPause() throws Exception {
		try (ServerSocket closing = new ServerSocket(0)) {
			AtomicInteger connections = new AtomicInteger();
			// Accepts each connection, counts it and closes it at once; the thread ends when the
			// server socket closes.
			Thread server = new Thread(() -> {
				while (true) {
					try (Socket socket = closing.accept()) {
						connections.incrementAndGet();
					} catch (Exception exception) {
						return;
					}
				}
			});
			server.setDaemon(true);
			server.start();
			SecondaryConnectionLane lane = new SecondaryConnectionLane(new NeoNetworkConfig());
			ServerEndpoint endpoint = new ServerEndpoint("127.0.0.1", closing.getLocalPort());
			try {
				// Each worker connects once and then pauses, so 21 starts make at most 21 connections.
				lane.start(endpoint);
				// Restarts come 20 ms apart, so a worker that reconnected without pausing would
				// push the count well past 21.
				for (int restart = 0; restart < 20; restart++) {
					Thread.sleep(20L);
					lane.stop();
					lane.start(endpoint);
				}
				// Gives the last worker time to connect before counting.
				Thread.sleep(100L);
				assertTrue(connections.get() <= 21, "connections: " + connections.get());
			} finally {
				lane.close();
			}
		}
	}

	/**
	 * A vanilla status answer: the first ping gets its pong, the second only one byte.
	 */
	private static void answerStatus(ServerSocket status) {
		// Serves one connection. Every failure is swallowed, so a lane that hangs up early just
		// ends the thread.
		try (Socket socket = status.accept()) {
			DataInputStream input = new DataInputStream(socket.getInputStream());
			DataOutputStream output = new DataOutputStream(socket.getOutputStream());
			// Handshake, then status request; both are read and ignored.
			MinecraftStatusCodec.readPacket(input);
			MinecraftStatusCodec.readPacket(input);
			// Status response: packet id 0, then a string of length 2 holding the empty JSON
			// object.
			MinecraftStatusCodec.writePacket(output, new byte[] {0, 2, '{', '}'});
			// The first ping is echoed back unchanged as its pong.
			MinecraftStatusCodec.writePacket(output, MinecraftStatusCodec.readPacket(input));
			MinecraftStatusCodec.readPacket(input);
			// The second ping is answered with a single byte, far shorter than a vanilla pong,
			// which carries the ping's long value.
			MinecraftStatusCodec.writePacket(output, new byte[] {1});
			// Blocks until the lane closes its end, so the socket stays open while the lane
			// reacts.
			input.read();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Checks the condition every 20 ms and fails the test once TIMEOUT_MS has passed.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + TIMEOUT_MS;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < deadline, "condition not met in time");
			Thread.sleep(20L);
		}
	}
}
