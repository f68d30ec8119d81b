/*
 * Keeps a second TCP connection to the server alongside the primary one, driven by one daemon
 * worker thread running runLoop. Each pass either performs a Minecraft status handshake and then
 * pings periodically to measure latency, or, once the capability parsed from the status JSON is
 * multiplex-ready and packet splitting is enabled, opens a multiplex session: HELLO, wait for its
 * ACK, then interleave queued outbound frames, pings and inbound reads. Callers feed frames
 * through offerFrame and drain received ones through pollInboundFrame, while volatile fields
 * expose health to other threads. Repeated multiplex failures demote the lane to single-connection
 * fallback until stop() clears it.
 */
package dev.neo.network;

import dev.neo.NeoClient;
import dev.neo.config.NeoNetworkConfig;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

final class SecondaryConnectionLane implements Closeable {
	private final NeoNetworkConfig config;
	/**
	 * A deque so a frame whose write failed or whose ACK never came can be put back at the head
	 * and resent before newer frames.
	 */
	private final BlockingDeque<NeoMultiplexFrame> outboundFrames;
	/**
	 * Filled by the worker and drained by pollInboundFrame; when full, the frame is counted as
	 * dropped and no ACK is sent for it.
	 */
	private final BlockingQueue<NeoMultiplexFrame> inboundFrames;
	/**
	 * Sequence numbers for multiplex PING frames, starting at 0.
	 */
	private final AtomicLong controlSequence = new AtomicLong();
	/**
	 * One thread, so at most one runLoop runs at a time; daemon, so the lane never keeps the JVM
	 * alive.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task, "Neo secondary TCP lane");
		thread.setDaemon(true);
		return thread;
	});
	/**
	 * Serializes start and stop so worker submission and cancellation cannot interleave.
	 */
	private final Object lock = new Object();

	private volatile ServerEndpoint endpoint;
	private volatile Socket activeSocket;
	private volatile Future<?> worker;
	private volatile boolean running;
	/**
	 * -1 means no current measurement; it is reset to -1 on stop, failure and demotion.
	 */
	private volatile long latencyMs = -1L;
	/**
	 * 0 means no success yet; runLoop uses this to choose CONNECTING over RECONNECTING, and
	 * isRecentlyHealthy measures staleness from it.
	 */
	private volatile long lastSuccessMs;
	private volatile String lastError = "";
	private volatile SecondaryLaneStatus status = SecondaryLaneStatus.STOPPED;
	private volatile NeoRemoteCapability remoteCapability = NeoRemoteCapability.unknown();
	private volatile boolean multiplexMode;
	private volatile long framesSent;
	private volatile long framesReceived;
	/**
	 * Atomic because offerFrame increments it on caller threads while the worker increments it
	 * too.
	 */
	private final AtomicLong framesDropped = new AtomicLong();
	private volatile long framesAcked;
	private volatile long framesRetried;
	private volatile int consecutiveMultiplexFailures;
	/**
	 * Once set, only stop() or the test hook clears it, so demotion lasts until the lane is
	 * restarted.
	 */
	private volatile boolean demotedToSingleFallback;

	/**
	 * Stop-and-wait state: the one PACKET frame written but not yet acknowledged; while it is set,
	 * no further frame is flushed.
	 */
	private NeoMultiplexFrame awaitingAck;
	private long awaitingAckSinceMs;

	SecondaryConnectionLane(NeoNetworkConfig config) {
		this.config = config;
		// Both capacities are clamped to at least 1, since these queues reject a capacity below 1.
		this.outboundFrames = new LinkedBlockingDeque<>(Math.max(1, config.secondary_queue_size));
		this.inboundFrames = new LinkedBlockingQueue<>(Math.max(1, config.secondary_queue_size));
	}

	/**
	 * While demoted, only the endpoint is recorded and no worker starts; otherwise a changed
	 * endpoint closes the current socket, and a worker is submitted only if none is alive.
	 */
	void start(ServerEndpoint newEndpoint) {
		if (newEndpoint == null) return;
		synchronized (lock) {
			if (this.demotedToSingleFallback) {
				this.endpoint = newEndpoint;
				this.status = SecondaryLaneStatus.STOPPED;
				return;
			}

			boolean endpointChanged = this.endpoint == null || !this.endpoint.equals(newEndpoint);
			this.endpoint = newEndpoint;
			// Closing the socket makes the worker's blocking read or write fail, so its next pass
			// reconnects to the new endpoint.
			if (endpointChanged) closeActiveSocket();
			if (this.worker == null || this.worker.isDone()) {
				this.running = true;
				this.worker = this.executor.submit(this::runLoop);
			}
		}
	}

	void stop() {
		synchronized (lock) {
			this.running = false;
			closeActiveSocket();
			if (this.worker != null) {
				// Cancelling with interruption wakes a sleeping worker; counters such as
				// framesSent are deliberately not reset below.
				this.worker.cancel(true);
				this.worker = null;
			}
			this.latencyMs = -1L;
			this.lastSuccessMs = 0L;
			this.lastError = "";
			this.remoteCapability = NeoRemoteCapability.unknown();
			this.multiplexMode = false;
			this.consecutiveMultiplexFailures = 0;
			this.demotedToSingleFallback = false;
			this.outboundFrames.clear();
			this.inboundFrames.clear();
			this.status = SecondaryLaneStatus.STOPPED;
		}
	}

	long latencyMs() {
		return this.latencyMs;
	}

	String lastError() {
		return this.lastError;
	}

	SecondaryLaneStatus status() {
		return this.status;
	}

	NeoRemoteCapability remoteCapability() {
		return this.remoteCapability;
	}

	/**
	 * A null capability becomes the vanilla fallback, and a multiplex-ready one is ignored after
	 * demotion so the fallback sticks.
	 */
	void applyRemoteCapability(NeoRemoteCapability capability) {
		NeoRemoteCapability nextCapability = capability == null ? NeoRemoteCapability.vanillaFallback() : capability;
		if (this.demotedToSingleFallback && nextCapability.multiplexReady()) return;
		this.remoteCapability = nextCapability;
		if (this.remoteCapability.multiplexReady() && this.config.experimental_packet_split) {
			this.consecutiveMultiplexFailures = 0;
			// Dropping the current socket forces runLoop to reconnect, and the next pass takes the
			// multiplex path.
			closeActiveSocket();
		}
	}

	boolean offerFrame(NeoMultiplexFrame frame) {
		// Frames are accepted only inside an established multiplex session; those refusals are not
		// counted as drops, only a full queue is.
		if (frame == null || this.demotedToSingleFallback || !this.multiplexMode || !this.remoteCapability.multiplexReady() || !this.config.experimental_packet_split) return false;
		boolean queued = this.outboundFrames.offer(frame);
		if (!queued) this.framesDropped.incrementAndGet();
		return queued;
	}

	NeoMultiplexFrame pollInboundFrame() {
		return this.inboundFrames.poll();
	}

	boolean isMultiplexMode() {
		return this.multiplexMode;
	}

	boolean demotedToSingleFallback() {
		return this.demotedToSingleFallback;
	}

	int consecutiveMultiplexFailures() {
		return this.consecutiveMultiplexFailures;
	}

	long framesSent() {
		return this.framesSent;
	}

	long framesReceived() {
		return this.framesReceived;
	}

	long framesDropped() {
		return this.framesDropped.get();
	}

	long framesAcked() {
		return this.framesAcked;
	}

	long framesRetried() {
		return this.framesRetried;
	}

	boolean hasAwaitingAck() {
		return this.awaitingAck != null;
	}

	int queuedFrames() {
		return this.outboundFrames.size();
	}

	boolean isConnected() {
		// Read once into a local so a concurrent closeActiveSocket cannot null it between the
		// checks.
		Socket socket = this.activeSocket;
		return socket != null && socket.isConnected() && !socket.isClosed();
	}

	boolean isRecentlyHealthy() {
		// Twice the probe interval, but at least 10 s: interval 3000 gives 10000 ms, interval 8000
		// gives 16000 ms.
		long staleAfter = Math.max(this.config.secondary_probe_interval_ms * 2L, 10_000L);
		return this.lastSuccessMs > 0L && System.currentTimeMillis() - this.lastSuccessMs <= staleAfter;
	}

	/**
	 * Forces the connected multiplex state without any socket, clearing demotion as well.
	 */
	void markRecentlyHealthyForTests(long measuredLatencyMs) {
		this.demotedToSingleFallback = false;
		this.consecutiveMultiplexFailures = 0;
		this.latencyMs = measuredLatencyMs;
		this.lastSuccessMs = System.currentTimeMillis();
		this.multiplexMode = true;
		this.status = SecondaryLaneStatus.CONNECTED;
	}

	@Override
	public void close() {
		stop();
		// After shutdownNow the executor refuses new tasks, so a closed lane cannot be started
		// again.
		this.executor.shutdownNow();
	}

	private void runLoop() {
		// A cancelled worker is interrupted and ends here even if start() has set running again.
		while (this.running && !Thread.currentThread().isInterrupted()) {
			// A demoted lane keeps looping in STOPPED without connecting, so stop() followed by
			// start() is what revives it.
			if (this.demotedToSingleFallback) {
				this.status = SecondaryLaneStatus.STOPPED;
				// The probe interval is clamped to 500–5000 ms: 200 gives 500, 30000 gives 5000.
				sleep(Math.max(500, Math.min(this.config.secondary_probe_interval_ms, 5000)));
				continue;
			}

			ServerEndpoint target = this.endpoint;
			if (target == null) {
				sleep(250L);
				continue;
			}
			this.status = this.lastSuccessMs > 0L ? SecondaryLaneStatus.RECONNECTING : SecondaryLaneStatus.CONNECTING;
			try {
				NeoRemoteCapability capability = this.remoteCapability;
				// The status path runs when the remote is not ready, splitting is off, or no
				// secondary endpoint is known; otherwise it connects straight to the secondary
				// endpoint.
				if (!capability.multiplexReady() || !this.config.experimental_packet_split || capability.secondaryEndpoint() == null) {
					maintainSocket(target);
				} else {
					maintainMultiplexSocket(capability.secondaryEndpoint(), capability);
				}
			} catch (IOException exception) {
				this.latencyMs = -1L;
				// Recorded first because this failure may demote the lane, in which case
				// recordMultiplexFailure has already set status and lastError and they must not be
				// overwritten below.
				recordMultiplexFailure(exception);
				if (!this.demotedToSingleFallback) {
					String message = exception.getMessage();
					this.lastError = message == null || message.isBlank() ? exception.getClass().getSimpleName() : message;
					this.status = SecondaryLaneStatus.FAILED;
					NeoClient.LOGGER.debug("Secondary TCP lane to {} failed: {}", target, exception.toString());
				}
			} finally {
				// closeActiveSocket also clears multiplexMode, so offerFrame refuses frames while
				// the lane reconnects.
				closeActiveSocket();
			}

			sleep(Math.max(500, Math.min(this.config.secondary_probe_interval_ms, 5000)));
		}
	}

	/**
	 * Runs the status handshake, then either hands over to a multiplex session or pings at each
	 * probe interval until an IOException or stop ends it.
	 */
	private void maintainSocket(ServerEndpoint target) throws IOException {
		// At least 500 ms, used both for the connect and for reads.
		int timeout = Math.max(500, this.config.secondary_timeout_ms);
		Socket socket = new Socket();
		// Published before connect so start or stop can close it and abort a blocking connect.
		this.activeSocket = socket;
		socket.setTcpNoDelay(true);
		socket.connect(new InetSocketAddress(target.host(), target.port()), timeout);
		socket.setSoTimeout(timeout);

		DataOutputStream output = new DataOutputStream(socket.getOutputStream());
		DataInputStream input = new DataInputStream(socket.getInputStream());
		MinecraftStatusCodec.writePacket(output, MinecraftStatusCodec.handshakePayload(target, this.config.status_protocol_version));
		// The status request: a packet whose body is only packet id 0.
		MinecraftStatusCodec.writePacket(output, new byte[] {0});
		String statusJson = MinecraftStatusCodec.statusJson(MinecraftStatusCodec.readPacket(input));
		this.remoteCapability = NeoRemoteCapability.fromStatusJson(statusJson, target);
		if (this.remoteCapability.multiplexReady() && this.config.experimental_packet_split) {
			// Unlike runLoop's direct path, a missing secondary endpoint here falls back to the
			// same target.
			ServerEndpoint secondaryEndpoint = this.remoteCapability.secondaryEndpoint() == null ? target : this.remoteCapability.secondaryEndpoint();
			// The status socket is closed first so only one socket is ever active.
			socket.close();
			this.activeSocket = null;
			maintainMultiplexSocket(secondaryEndpoint, this.remoteCapability);
			return;
		}

		while (this.running && !socket.isClosed()) {
			this.latencyMs = measurePing(output, input);
			this.lastSuccessMs = System.currentTimeMillis();
			this.lastError = "";
			this.status = SecondaryLaneStatus.CONNECTED;
			idleUntilNextProbe(input);
		}
	}

	/**
	 * One multiplex session: it lasts until an IOException, an ERROR frame, an ACK timeout or
	 * stop, and it always requeues any unacknowledged frame on exit.
	 */
	private void maintainMultiplexSocket(ServerEndpoint target, NeoRemoteCapability capability) throws IOException {
		int timeout = Math.max(500, this.config.secondary_timeout_ms);
		Socket socket = new Socket();
		this.activeSocket = socket;
		socket.setTcpNoDelay(true);
		socket.connect(new InetSocketAddress(target.host(), target.port()), timeout);
		// Read timeout clamped to 250–1000 ms so reads return often: timeout 5000 gives 1000,
		// timeout 500 gives 500.
		socket.setSoTimeout(Math.max(250, Math.min(timeout, 1000)));

		DataOutputStream output = new DataOutputStream(socket.getOutputStream());
		DataInputStream input = new DataInputStream(socket.getInputStream());
		NeoMultiplexCodec.write(output, NeoMultiplexCodec.hello(capability.session(), capability.mode()));
		// multiplexMode is set only after the HELLO ACK, so offerFrame accepts nothing before the
		// session is confirmed.
		awaitHelloAck(input);
		markMultiplexReady();

		// 0 makes the first pass send a ping immediately.
		long nextPingAt = 0L;
		try {
			while (this.running && this.endpoint != null && !socket.isClosed()) {
				// At most one frame is flushed per pass, and each pass lasts up to one read
				// timeout when the remote is silent.
				flushNextOutboundFrame(output);
				long now = System.currentTimeMillis();
				if (now >= nextPingAt) {
					NeoMultiplexCodec.write(output, NeoMultiplexCodec.ping(this.controlSequence.getAndIncrement(), now));
					// The interval is at least 1000 ms: a configured 500 still pings once a
					// second.
					nextPingAt = now + Math.max(1_000, this.config.secondary_probe_interval_ms);
				}
				// The thrown IOException ends the session and counts toward demotion through
				// runLoop's catch.
				failOnAckTimeout();
				try {
					NeoMultiplexFrame inbound = NeoMultiplexCodec.read(input);
					handleInboundFrame(output, inbound);
				} catch (SocketTimeoutException ignored) {
					// The socket read timeout is only a yield point so the lane can flush queued frames.
				}
			}
		} finally {
			// Runs on every exit path so an unacknowledged PACKET is resent after reconnecting.
			requeueAwaitingAck();
		}
	}

	private void flushNextOutboundFrame(DataOutputStream output) throws IOException {
		if (this.awaitingAck != null) return;
		NeoMultiplexFrame outbound = this.outboundFrames.poll();
		if (outbound == null) return;

		try {
			NeoMultiplexCodec.write(output, outbound);
			// Counts every written frame, PACKET or not.
			this.framesSent++;
			if (requiresAck(outbound)) {
				this.awaitingAck = outbound;
				this.awaitingAckSinceMs = System.currentTimeMillis();
			}
		} catch (IOException exception) {
			// Put back at the head so the frame goes out first after reconnecting.
			this.outboundFrames.offerFirst(outbound);
			throw exception;
		}
	}

	private void handleInboundFrame(DataOutputStream output, NeoMultiplexFrame frame) throws IOException {
		this.framesReceived++;
		// Any inbound frame counts as proof of health.
		this.lastSuccessMs = System.currentTimeMillis();
		this.lastError = "";
		switch (frame.type()) {
			// The payload carries the millis sent in our PING; a PING at 1000 answered at 1042
			// gives 42, clamped at 0.
			case PONG -> this.latencyMs = Math.max(0L, System.currentTimeMillis() - NeoMultiplexCodec.pongPayloadMillis(frame));
			// The peer's PING is echoed as a PONG with the same sequence, packet id and payload.
			case PING -> NeoMultiplexCodec.write(output, new NeoMultiplexFrame(NeoFrameType.PONG, frame.sequence(), frame.packetId(), frame.payload()));
			case PACKET, PRIMARY_MARKER -> {
				if (this.inboundFrames.offer(frame)) {
					// The ACK is sent only after queueing, so a full inbound queue leaves the
					// sender waiting for an ACK that never comes.
					NeoMultiplexCodec.write(output, new NeoMultiplexFrame(NeoFrameType.ACK, frame.sequence(), frame.packetId(), new byte[0]));
				} else {
					this.framesDropped.incrementAndGet();
				}
			}
			case ACK -> handleAck(frame);
			case ERROR -> throw new IOException("Neo secondary error: " + new String(frame.payload(), StandardCharsets.UTF_8));
			default -> {
				// Other frame types are ignored here.
			}
		}
	}

	private void handleAck(NeoMultiplexFrame frame) {
		NeoMultiplexFrame current = this.awaitingAck;
		// An ACK must match both sequence and packet id; stale or duplicate ACKs are ignored.
		if (current == null || current.sequence() != frame.sequence() || current.packetId() != frame.packetId()) return;
		this.awaitingAck = null;
		this.awaitingAckSinceMs = 0L;
		this.framesAcked++;
		// A confirmed delivery resets the failure streak that leads to demotion.
		this.consecutiveMultiplexFailures = 0;
		this.lastError = "";
	}

	private void failOnAckTimeout() throws IOException {
		NeoMultiplexFrame current = this.awaitingAck;
		if (current == null) return;

		long timeout = Math.max(500L, this.config.secondary_timeout_ms);
		// Checked once per pass, so with timeout 2000 and a send at t=10000 it fails at the first
		// check after t=12000.
		if (System.currentTimeMillis() - this.awaitingAckSinceMs > timeout) {
			throw new IOException("Neo secondary frame ack timeout");
		}
	}

	private void requeueAwaitingAck() {
		NeoMultiplexFrame current = this.awaitingAck;
		this.awaitingAck = null;
		this.awaitingAckSinceMs = 0L;
		if (current == null) return;

		// After stop the queues were already cleared, so the frame is discarded instead of
		// requeued.
		if (!this.running) return;
		if (this.outboundFrames.offerFirst(current)) {
			this.framesRetried++;
		} else {
			this.framesDropped.incrementAndGet();
		}
	}

	/**
	 * Only PACKET frames are tracked for acknowledgement; PRIMARY_MARKER and control frames are
	 * not.
	 */
	private boolean requiresAck(NeoMultiplexFrame frame) {
		return frame.type() == NeoFrameType.PACKET;
	}

	/**
	 * The HELLO reply is an ACK with sequence 0 and packet id -1; other frames are skipped, except
	 * that ERROR or an early PING aborts the session.
	 */
	private void awaitHelloAck(DataInputStream input) throws IOException {
		long deadline = System.currentTimeMillis() + Math.max(500L, this.config.secondary_timeout_ms);
		while (this.running && System.currentTimeMillis() < deadline) {
			try {
				NeoMultiplexFrame frame = NeoMultiplexCodec.read(input);
				if (frame.type() == NeoFrameType.ACK && frame.sequence() == 0L && frame.packetId() == -1) return;
				if (frame.type() == NeoFrameType.ERROR) {
					String error = new String(frame.payload(), StandardCharsets.UTF_8);
					throw new IOException("Neo secondary HELLO rejected: " + error);
				}
				if (frame.type() == NeoFrameType.PING) throw new IOException("Neo secondary received control frame before HELLO ACK");
			} catch (SocketTimeoutException ignored) {
				// Keep waiting until the configured HELLO timeout expires.
			}
		}
		// Reached when the deadline passes or the lane stops first.
		throw new SocketTimeoutException("Neo secondary HELLO ACK timeout");
	}

	private void markMultiplexReady() {
		this.multiplexMode = true;
		this.status = SecondaryLaneStatus.CONNECTED;
		// Keeps an existing measurement but turns -1 into 0 until the first PONG.
		this.latencyMs = Math.max(this.latencyMs, 0L);
		this.lastSuccessMs = System.currentTimeMillis();
		this.lastError = "";
	}

	private void recordMultiplexFailure(IOException exception) {
		// Failures count only while the remote is multiplex-ready and splitting is on, so failed
		// status pings never cause demotion.
		if (!this.remoteCapability.multiplexReady() || !this.config.experimental_packet_split || this.demotedToSingleFallback) return;
		this.consecutiveMultiplexFailures++;
		String message = exception.getMessage();
		this.lastError = message == null || message.isBlank() ? exception.getClass().getSimpleName() : message;
		// Threshold clamped to at least 1: with 3, failures one and two return here and the third
		// demotes; with 0, the first failure demotes.
		if (this.consecutiveMultiplexFailures < Math.max(1, this.config.secondary_failure_fallback_threshold)) return;

		this.demotedToSingleFallback = true;
		this.remoteCapability = NeoRemoteCapability.vanillaFallback();
		this.multiplexMode = false;
		this.latencyMs = -1L;
		this.awaitingAck = null;
		this.awaitingAckSinceMs = 0L;
		// Discarded outbound frames are added to the drop count before both queues are emptied.
		this.framesDropped.addAndGet(this.outboundFrames.size());
		this.outboundFrames.clear();
		this.inboundFrames.clear();
		closeActiveSocket();
		this.status = SecondaryLaneStatus.STOPPED;
		NeoClient.LOGGER.warn("Neo secondary TCP lane failed {} times; falling back to the single primary connection for this session.", this.consecutiveMultiplexFailures);
	}

	private long measurePing(DataOutputStream output, DataInputStream input) throws IOException {
		long started = System.nanoTime();
		MinecraftStatusCodec.writePacket(output, MinecraftStatusCodec.pingPayload(System.currentTimeMillis()));
		byte[] pong = MinecraftStatusCodec.readPacket(input);
		// A valid pong is packet id 1 followed by the 8-byte payload, so at least 9 bytes.
		if (pong.length < 9 || pong[0] != 0x01) throw new IOException("Unexpected status pong");
		// Elapsed time uses nanoTime, so wall-clock changes do not skew the round trip.
		return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started);
	}

	private void idleUntilNextProbe(DataInputStream input) throws IOException {
		// Waits at least 1000 ms, polling every 100 ms; a read timeout while draining ends the
		// wait early.
		long waitUntil = System.currentTimeMillis() + Math.max(1_000, this.config.secondary_probe_interval_ms);
		while (this.running && System.currentTimeMillis() < waitUntil) {
			try {
				// Drain any unsolicited packets without blocking.
				if (input.available() > 0) MinecraftStatusCodec.readPacket(input);
				sleep(100L);
			} catch (SocketTimeoutException ignored) {
				return;
			}
		}
	}

	private void closeActiveSocket() {
		Socket socket = this.activeSocket;
		this.activeSocket = null;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
		// Any socket close also ends multiplex mode, so no frames are accepted until the next
		// HELLO ACK.
		this.multiplexMode = false;
	}

	private void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException interruptedException) {
			// The interrupt flag is restored, so runLoop exits on its next check.
			Thread.currentThread().interrupt();
		}
	}
}
