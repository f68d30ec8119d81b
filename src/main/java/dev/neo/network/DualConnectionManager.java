/*
 * Runs a second TCP lane next to the primary game connection: it routes outbound packets to that
 * lane by packet id and merges inbound traffic from both lanes into one sequence order before
 * handing each packet to the connection's listener. tick() drives the lifecycle each client tick.
 * It starts or stops the lane, copies the lane's remote capability, drains the lane's inbound
 * frames and flushes primary packets that have waited too long. Primary inbound packets wait in a
 * FIFO queue until a PRIMARY_MARKER frame for the next expected sequence arrives on the lane, and
 * each such pair then enters the shared ordered buffer. If no marker arrives in time, the queued
 * packets are delivered unordered and the manager falls back to the single primary connection.
 * When the primary channel closes while the lane is multiplex-ready, failover keeps the session
 * alive and sends all outbound traffic to the secondary lane.
 */
package dev.neo.network;

import dev.neo.NeoClient;
import dev.neo.config.NeoNetworkConfig;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.SocketAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_2535;
import net.minecraft.class_2547;
import net.minecraft.class_2596;
import net.minecraft.class_2987;
import net.minecraft.class_310;
import net.minecraft.class_640;
import net.minecraft.class_642;
import net.minecraft.class_9127;
import net.minecraft.class_9145;

public final class DualConnectionManager implements AutoCloseable {
	/**
	 * Margin for secondaryShouldActAsPrimary. With a primary latency of 40 ms, a secondary at 34
	 * ms qualifies because 34 + 5 < 40, but a secondary at 35 ms does not, since 40 < 40 is false.
	 */
	static final long PRIMARY_PROMOTION_HYSTERESIS_MS = 5L;

	private final NeoNetworkConfig config;
	private final SecondaryConnectionLane secondaryLane;
	/**
	 * Only ever reset at sequence 0, together with orderedInboundBuffer, whenever ordering state
	 * is thrown away.
	 */
	private final ReorderingBuffer<MultipathFrame> reorderingBuffer;
	/**
	 * One sequence space shared by secondary PACKET frames and primary packets paired with
	 * markers. Its nextSequence() decides which marker may pair next and which markers are stale.
	 */
	private final ReorderingBuffer<OrderedInboundPacket> orderedInboundBuffer;
	/**
	 * Guards the two pending collections below. Where both are held, this object's monitor is
	 * taken first and this lock second, never the reverse.
	 */
	private final Object primaryOrderingLock = new Object();
	/**
	 * FIFO of primary packets without a marker yet. Each matched marker consumes the head, so
	 * packets pair with markers in arrival order.
	 */
	private final Deque<PendingPrimaryPacket> pendingPrimaryPackets = new ArrayDeque<>();
	/**
	 * Markers keyed by sequence. The sorted map lets stale low keys be dropped from the front.
	 */
	private final NavigableMap<Long, NeoMultiplexFrame> pendingPrimaryMarkers = new TreeMap<>();
	/**
	 * Shared by sendSecondaryFrame and createOutboundFrame, so both kinds of frame draw from a
	 * single outbound counter.
	 */
	private final AtomicLong outboundSequence = new AtomicLong();
	private final AtomicLong outboundPacketsObserved = new AtomicLong();
	private final AtomicLong inboundPacketsObserved = new AtomicLong();
	private final AtomicLong secondaryInboundFramesMerged = new AtomicLong();
	private final AtomicLong secondaryPacketsDispatched = new AtomicLong();
	private final AtomicLong secondaryDispatchFailures = new AtomicLong();
	private final AtomicLong primaryInboundFramesQueued = new AtomicLong();
	private final AtomicLong primaryInboundFramesMerged = new AtomicLong();
	private final AtomicLong primaryMarkerFramesReceived = new AtomicLong();
	private final AtomicLong primaryMarkerTimeouts = new AtomicLong();
	private final AtomicLong primaryWritesSuppressed = new AtomicLong();
	private final AtomicLong encodedOutboundPacketsObserved = new AtomicLong();
	private final AtomicLong primaryDisconnectsSuppressed = new AtomicLong();

	private volatile ServerEndpoint endpoint;
	private volatile DualConnectionState state = DualConnectionState.IDLE;
	/**
	 * -1 means unknown. Routing, the HUD and secondaryShouldActAsPrimary treat any negative value
	 * as unavailable.
	 */
	private volatile long primaryLatencyMs = -1L;
	private volatile boolean primaryConnected;
	private volatile boolean failoverActive;
	/**
	 * Stands in for lane multiplex mode in canFailoverToSecondary. It is cleared on marker timeout
	 * and by clearPrimaryConnection.
	 */
	private volatile boolean secondaryFailoverReadyForTests;
	private volatile boolean protocolMultiplexAvailable;
	private volatile NeoRemoteCapability remoteCapability = NeoRemoteCapability.unknown();
	private volatile PacketObservation lastOutboundPacket;
	private volatile PacketObservation lastInboundPacket;
	/**
	 * -1 until an id has been seen, and shouldOrderPrimaryInbound refuses to order while it is
	 * negative.
	 */
	private volatile int lastOutboundPacketId = -1;
	private volatile int lastInboundPacketId = -1;
	private volatile ConnectionRole lastSuggestedOutboundRoute = ConnectionRole.PRIMARY;
	/**
	 * Compared by identity so that callbacks from any other channel are ignored.
	 */
	private volatile class_2535 primaryConnection;

	/**
	 * Both ordered buffers start expecting sequence 0 and use the configured size. With dual_tcp
	 * off, the state is DISABLED from the start.
	 */
	public DualConnectionManager(NeoNetworkConfig config) {
		this.config = config;
		this.secondaryLane = new SecondaryConnectionLane(config);
		this.reorderingBuffer = new ReorderingBuffer<>(0L, config.reordering_buffer_size);
		this.orderedInboundBuffer = new ReorderingBuffer<>(0L, config.reordering_buffer_size);

		if (!config.dual_tcp) {
			this.state = DualConnectionState.DISABLED;
		}
	}

	/**
	 * Endpoint and latency are refreshed first so that start() has an endpoint and routing sees a
	 * current primary ping.
	 */
	public void tick(class_310 client) {
		if (!config.dual_tcp) {
			this.state = DualConnectionState.DISABLED;
			return;
		}

		this.updateEndpointFromClient(client);
		this.updatePrimaryLatency(client);
		// Nothing is reset while the primary is live but the endpoint is still unknown. The reset
		// happens only when the primary itself is down.
		if ((!this.primaryConnected && !this.failoverActive) || this.endpoint == null) {
			if (!this.primaryConnected) {
				this.secondaryLane.stop();
				this.primaryLatencyMs = -1L;
				this.remoteCapability = NeoRemoteCapability.unknown();
				this.protocolMultiplexAvailable = false;
				this.state = DualConnectionState.IDLE;
			}
		} else {
			this.secondaryLane.start(this.endpoint);
			// The capability is copied before the failover health check because
			// canFailoverToSecondary reads protocolMultiplexAvailable.
			this.remoteCapability = this.secondaryLane.remoteCapability();
			this.protocolMultiplexAvailable = this.remoteCapability.multiplexReady();
			// Once the lane can no longer carry failover, clearPrimaryConnection stops the lane
			// and sets IDLE. The return then keeps the lines below from overwriting that state.
			if (this.failoverActive && !this.canFailoverToSecondary()) {
				this.clearPrimaryConnection();
				NeoClient.LOGGER.warn("Neo secondary TCP lane is no longer healthy; releasing failover suppression.");
				return;
			}
			this.state = this.failoverActive ? DualConnectionState.FAILOVER_ACTIVE : this.deriveStateFromSecondaryLane();
			// Draining comes before the stale flush so that markers which arrived this tick can
			// still pair with queued packets before the timeout is checked.
			this.drainSecondaryInboundFrames();
			this.flushStalePrimaryPackets();
		}
	}

	/**
	 * During failover a new channel is ignored entirely. Otherwise it becomes the tracked primary,
	 * and the endpoint is replaced only when the remote address can be parsed.
	 */
	public void onNettyChannelActive(class_2535 connection, SocketAddress remoteAddress) {
		if (this.failoverActive) {
			NeoClient.LOGGER.warn("Neo ignored a new primary channel while secondary failover is active; primary restore requires an explicit resume handshake.");
			return;
		}
		this.primaryConnection = connection;
		ServerEndpoint detected = ServerEndpoint.fromAddress(remoteAddress);
		if (detected != null) {
			this.endpoint = detected;
			NeoClient.LOGGER.info("Primary Minecraft TCP channel active for {}.", detected);
		}
		this.primaryConnected = true;
		this.failoverActive = false;
	}

	/**
	 * Returns true when failover took over and the caller should suppress the disconnect. An event
	 * for a channel other than the tracked one returns false and changes nothing, while a null
	 * connection or no tracked connection counts as a match.
	 */
	public boolean onNettyChannelInactive(class_2535 connection) {
		if (connection != null && this.primaryConnection != null && connection != this.primaryConnection) {
			return false;
		}
		this.primaryConnected = false;
		this.primaryLatencyMs = -1L;
		if (this.enterFailoverForPrimaryLoss()) {
			return true;
		}
		this.clearPrimaryConnection();
		NeoClient.LOGGER.info("Primary Minecraft TCP channel closed.");
		return false;
	}

	/**
	 * Any non-null throwable sets ERROR. A later tick with an active lane overwrites it.
	 */
	public void onNettyException(Throwable throwable) {
		if (throwable != null) {
			this.state = DualConnectionState.ERROR;
			NeoClient.LOGGER.debug("Minecraft TCP channel exception observed by Neo.", throwable);
		}
	}

	public void onOutboundPacket(class_2596<?> packet) {
		this.outboundPacketsObserved.incrementAndGet();
		this.lastOutboundPacket = this.observe(PacketDirection.OUTBOUND, packet);
	}

	public void onInboundPacket(class_2596<?> packet) {
		this.inboundPacketsObserved.incrementAndGet();
		this.lastInboundPacket = this.observe(PacketDirection.INBOUND, packet);
	}

	public void onOutboundPacketId(int packetId) {
		this.lastOutboundPacketId = packetId;
		// The route is computed only to record it for diagnostics. Actual routing happens in
		// sendSecondaryFrame.
		this.lastSuggestedOutboundRoute = this.routeOutboundPacketId(packetId);
	}

	public void onInboundPacketId(int packetId) {
		this.lastInboundPacketId = packetId;
	}

	/**
	 * A null capability is treated as vanilla fallback. A non-null one may get the primary host
	 * filled in for its secondary endpoint before it is pushed to the lane.
	 */
	public void applyRemoteCapability(NeoRemoteCapability capability) {
		if (capability == null) {
			this.remoteCapability = NeoRemoteCapability.vanillaFallback();
		} else {
			this.remoteCapability = this.withDefaultSecondaryEndpoint(capability);
		}
		this.protocolMultiplexAvailable = this.remoteCapability.multiplexReady();
		this.secondaryLane.applyRemoteCapability(this.remoteCapability);
		NeoClient.LOGGER.info("Neo remote capability changed to {}.", this.remoteCapability.state());
	}

	public void onEncodedOutboundPacket(int packetId, byte[] encodedPacket) {
		// Only the counter is updated; the id and bytes are not kept.
		this.encodedOutboundPacketsObserved.incrementAndGet();
	}

	/**
	 * Returns false for an empty or null payload, or when the router does not choose SECONDARY.
	 * Otherwise the lane's offer result is returned, and a sequence number is consumed even if the
	 * lane refuses the frame.
	 */
	public boolean sendSecondaryFrame(int packetId, byte[] encodedPacket) {
		if (encodedPacket == null
				|| encodedPacket.length == 0
				|| this.routeOutboundPacketId(packetId) != ConnectionRole.SECONDARY) {
			return false;
		}
		return this.secondaryLane.offerFrame(new NeoMultiplexFrame(
				NeoFrameType.PACKET,
				this.outboundSequence.getAndIncrement(),
				packetId,
				encodedPacket
		));
	}

	/**
	 * A true result means the packet was queued on the lane and counted as a suppressed primary
	 * write. Any exception during encoding or id parsing yields false, so the caller can keep
	 * using the primary path.
	 */
	public boolean tryRoutePacketToSecondary(class_2596<?> packet, class_9127<?> outboundState) {
		if (packet == null
				|| outboundState == null
				|| packet.method_55943()) {
			return false;
		}

		try {
			byte[] encodedPacket = this.encodePacketForSecondary(packet, outboundState);
			int packetId = this.readPacketId(encodedPacket);
			this.onOutboundPacketId(packetId);
			boolean queued = this.sendSecondaryFrame(packetId, encodedPacket);
			if (queued) {
				this.primaryWritesSuppressed.incrementAndGet();
			}
			return queued;
		} catch (Exception exception) {
			NeoClient.LOGGER.debug("Could not route packet to Neo secondary lane.", exception);
			return false;
		}
	}

	public String hudText() {
		// A lane shows "--" while its latency is negative.
		String primary = this.primaryLatencyMs >= 0L ? this.primaryLatencyMs + "ms" : "--";
		String secondary = this.secondaryLane.latencyMs() >= 0L ? this.secondaryLane.latencyMs() + "ms" : "--";
		return "A: " + primary + " | B: " + secondary + " | Modus: " + this.displayMode();
	}

	public String diagnosticHudText() {
		// Only the low byte is shown, so id 300 (0x12C) appears as "0x2C".
		String packetId = this.lastOutboundPacketId >= 0 ? String.format("0x%02X", this.lastOutboundPacketId & 0xFF) : "--";
		return "Neo: " + this.remoteCapability.state()
				+ " | Out: " + packetId
				+ " -> " + this.lastSuggestedOutboundRoute
				+ " | Bq: " + this.secondaryLane.queuedFrames()
				+ " role:" + (this.secondaryShouldActAsPrimary() ? "B>A" : "A>B")
				+ " sent:" + this.secondaryLane.framesSent()
				+ " sack:" + this.secondaryLane.framesAcked()
				+ " sret:" + this.secondaryLane.framesRetried()
				+ " bf:" + this.secondaryLane.consecutiveMultiplexFailures()
				+ " drop:" + this.secondaryLane.framesDropped()
				+ " in:" + this.secondaryInboundFramesMerged()
				+ " pin:" + this.primaryInboundFramesMerged()
				+ " pto:" + this.primaryMarkerTimeouts()
				+ " app:" + this.secondaryPacketsDispatched()
				+ " sup:" + this.primaryWritesSuppressed()
				+ " fo:" + this.primaryDisconnectsSuppressed();
	}

	public DualConnectionState state() {
		return this.state;
	}

	public long outboundPacketsObserved() {
		return this.outboundPacketsObserved.get();
	}

	public long inboundPacketsObserved() {
		return this.inboundPacketsObserved.get();
	}

	public long secondaryInboundFramesMerged() {
		return this.secondaryInboundFramesMerged.get();
	}

	public long secondaryPacketsDispatched() {
		return this.secondaryPacketsDispatched.get();
	}

	public long secondaryDispatchFailures() {
		return this.secondaryDispatchFailures.get();
	}

	public long primaryInboundFramesQueued() {
		return this.primaryInboundFramesQueued.get();
	}

	public long primaryInboundFramesMerged() {
		return this.primaryInboundFramesMerged.get();
	}

	public long primaryMarkerFramesReceived() {
		return this.primaryMarkerFramesReceived.get();
	}

	public long primaryMarkerTimeouts() {
		return this.primaryMarkerTimeouts.get();
	}

	public long primaryWritesSuppressed() {
		return this.primaryWritesSuppressed.get();
	}

	public long encodedOutboundPacketsObserved() {
		return this.encodedOutboundPacketsObserved.get();
	}

	public long primaryDisconnectsSuppressed() {
		return this.primaryDisconnectsSuppressed.get();
	}

	public PacketObservation lastOutboundPacket() {
		return this.lastOutboundPacket;
	}

	public PacketObservation lastInboundPacket() {
		return this.lastInboundPacket;
	}

	public int lastOutboundPacketId() {
		return this.lastOutboundPacketId;
	}

	public int lastInboundPacketId() {
		return this.lastInboundPacketId;
	}

	public ConnectionRole lastSuggestedOutboundRoute() {
		return this.lastSuggestedOutboundRoute;
	}

	public NeoRemoteCapability remoteCapability() {
		return this.remoteCapability;
	}

	/**
	 * Suppression applies only during failover and only to the tracked channel. A null argument or
	 * no tracked channel also matches.
	 */
	public boolean shouldSuppressDisconnection(class_2535 connection) {
		return this.failoverActive
				&& (connection == null || this.primaryConnection == null || connection == this.primaryConnection);
	}

	/**
	 * Returns true only when failover was in effect and has now been dropped. ERROR remains
	 * visible until the next tick recomputes the state.
	 */
	public boolean releaseFailoverAfterRoutingFailure(class_2535 connection) {
		if (!this.shouldSuppressDisconnection(connection)) {
			return false;
		}
		this.clearPrimaryConnection();
		this.state = DualConnectionState.ERROR;
		NeoClient.LOGGER.warn("Neo failover routing failed; releasing primary disconnect suppression.");
		return true;
	}

	boolean shouldSuppressDisconnection() {
		return this.shouldSuppressDisconnection(null);
	}

	/**
	 * Test hooks that make the lane count as healthy without a real handshake.
	 */
	void markSecondaryFailoverReadyForTests() {
		this.secondaryFailoverReadyForTests = true;
		this.secondaryLane.markRecentlyHealthyForTests(0L);
	}

	void markSecondaryHealthyForTests(long latencyMs) {
		this.secondaryFailoverReadyForTests = true;
		this.secondaryLane.markRecentlyHealthyForTests(latencyMs);
	}

	void setPrimaryLatencyForTests(long latencyMs) {
		this.primaryLatencyMs = latencyMs;
	}

	@Override
	public void close() {
		this.secondaryLane.close();
	}

	/**
	 * Precedence: active failover sends everything to SECONDARY. Next, in SPLIT mode with the
	 * secondary clearly faster, the policy's preference is inverted. Otherwise the decision goes
	 * to PacketRoutePolicy.route with both latencies, lane health, capability state and whether
	 * routing is enabled.
	 */
	public ConnectionRole routeOutboundPacketId(int packetId) {
		if (this.failoverActive && this.canFailoverToSecondary()) {
			return ConnectionRole.SECONDARY;
		}
		boolean routingEnabled = this.protocolMultiplexAvailable
				&& this.config.experimental_packet_split
				&& this.secondaryLane.isMultiplexMode();
		if (routingEnabled
				&& this.config.parsedMode() == NeoNetworkConfig.Mode.SPLIT
				&& this.secondaryShouldActAsPrimary()) {
			// For example, a packet the policy prefers on PRIMARY goes to SECONDARY, and every
			// other packet goes to PRIMARY.
			return PacketRoutePolicy.preferredConnection(packetId) == ConnectionRole.PRIMARY
					? ConnectionRole.SECONDARY
					: ConnectionRole.PRIMARY;
		}
		return PacketRoutePolicy.route(
				packetId,
				this.config.parsedMode(),
				this.config.prefer_lower_ping,
				this.primaryLatencyMs,
				this.secondaryLane.latencyMs(),
				this.secondaryLane.isRecentlyHealthy(),
				this.remoteCapability.state(),
				routingEnabled
		);
	}

	/**
	 * The route is fixed when the frame is built and uses the same sequence counter as
	 * sendSecondaryFrame.
	 */
	public MultipathFrame createOutboundFrame(int packetId, byte[] payload) {
		ConnectionRole route = this.routeOutboundPacketId(packetId);
		return new MultipathFrame(this.outboundSequence.getAndIncrement(), packetId, route, payload);
	}

	/**
	 * The frame keeps its own source role. A PRIMARY-sourced frame carries no decoded packet here,
	 * so its dispatch returns false. The returned list holds the released non-primary frames,
	 * including any whose dispatch failed.
	 */
	public synchronized List<MultipathFrame> acceptInboundFrame(MultipathFrame frame) {
		if (frame == null) {
			return List.of();
		}

		List<OrderedInboundPacket> ready = this.orderedInboundBuffer.accept(
				frame.sequence(),
				new OrderedInboundPacket(frame.sequence(), frame.packetId(), frame.source(), frame.payload(), null, null)
		);
		return this.dispatchReadyOrderedFrames(ready);
	}

	public synchronized List<MultipathFrame> acceptSecondaryInboundFrame(NeoMultiplexFrame frame) {
		if (frame == null) {
			return List.of();
		}
		// Markers are diverted to pairing; any other non-PACKET frame type is ignored.
		if (frame.type() == NeoFrameType.PRIMARY_MARKER) {
			return this.acceptPrimaryMarker(frame);
		}
		if (frame.type() != NeoFrameType.PACKET) {
			return List.of();
		}

		List<OrderedInboundPacket> ready = this.orderedInboundBuffer.accept(
				frame.sequence(),
				new OrderedInboundPacket(frame.sequence(), frame.packetId(), ConnectionRole.SECONDARY, frame.payload(), null, null)
		);
		return this.dispatchReadyOrderedFrames(ready);
	}

	/**
	 * A true result means the packet now waits for its marker and the caller must not handle it
	 * itself. The id paired with it is whatever onInboundPacketId last recorded.
	 */
	public boolean tryQueuePrimaryInbound(class_2535 connection, class_2596<?> packet) {
		if (!this.shouldOrderPrimaryInbound(connection, packet)) {
			return false;
		}

		class_2547 listener = connection.method_10744();
		// The same listener check is used at dispatch. A packet that fails it is left to the
		// caller.
		if (listener != null && listener.method_52413(packet)) {
			this.queuePrimaryInbound(this.lastInboundPacketId, packet, listener);
			return true;
		}
		return false;
	}

	void queuePrimaryInboundForTests(int packetId, class_2596<?> packet, class_2547 listener) {
		this.queuePrimaryInbound(packetId, packet, listener, System.currentTimeMillis());
	}

	void queuePrimaryInboundForTests(int packetId, class_2596<?> packet, class_2547 listener, long createdAtMs) {
		this.queuePrimaryInbound(packetId, packet, listener, createdAtMs);
	}

	private void queuePrimaryInbound(int packetId, class_2596<?> packet, class_2547 listener) {
		this.queuePrimaryInbound(packetId, packet, listener, System.currentTimeMillis());
	}

	/**
	 * Pairing happens under the lock, while dispatch runs after the lock is released but still
	 * inside this object's monitor.
	 */
	private synchronized void queuePrimaryInbound(int packetId, class_2596<?> packet, class_2547 listener, long createdAtMs) {
		List<OrderedInboundPacket> ready;
		synchronized (this.primaryOrderingLock) {
			this.pendingPrimaryPackets.add(new PendingPrimaryPacket(packetId, packet, listener, createdAtMs));
			this.primaryInboundFramesQueued.incrementAndGet();
			ready = this.pairPrimaryPacketsAndMarkersLocked();
		}
		this.dispatchReadyOrderedFrames(ready);
	}

	private synchronized List<MultipathFrame> acceptPrimaryMarker(NeoMultiplexFrame frame) {
		this.primaryMarkerFramesReceived.incrementAndGet();
		// A marker below the next expected sequence has already been passed. It is counted but
		// ignored, and putIfAbsent keeps the first marker when a sequence is duplicated.
		if (frame.sequence() < this.orderedInboundBuffer.nextSequence()) {
			return List.of();
		}
		List<OrderedInboundPacket> ready;
		synchronized (this.primaryOrderingLock) {
			this.pendingPrimaryMarkers.putIfAbsent(frame.sequence(), frame);
			this.dropStaleMarkersLocked();
			ready = this.pairPrimaryPacketsAndMarkersLocked();
		}
		return this.dispatchReadyOrderedFrames(ready);
	}

	/**
	 * Each pass takes only the marker for exactly nextSequence and joins it to the oldest waiting
	 * packet, using the marker's packet id. Example: next is 5, markers {5, 7}, two packets.
	 * Marker 5 pairs with the first packet; if the buffer then expects 6, the loop stops with
	 * marker 7 and the second packet still waiting.
	 */
	private List<OrderedInboundPacket> pairPrimaryPacketsAndMarkersLocked() {
		List<OrderedInboundPacket> ready = new ArrayList<>();
		while (!this.pendingPrimaryPackets.isEmpty() && !this.pendingPrimaryMarkers.isEmpty()) {
			this.dropStaleMarkersLocked();
			long nextSequence = this.orderedInboundBuffer.nextSequence();
			NeoMultiplexFrame marker = this.pendingPrimaryMarkers.remove(nextSequence);
			if (marker == null) {
				break;
			}
			PendingPrimaryPacket packet = this.pendingPrimaryPackets.removeFirst();
			ready.addAll(this.orderedInboundBuffer.accept(
					nextSequence,
					new OrderedInboundPacket(nextSequence, marker.packetId(), ConnectionRole.PRIMARY, null, packet.packet(), packet.listener())
			));
		}
		return ready;
	}

	private void flushStalePrimaryPackets() {
		// The timeout never goes below 250 ms, so a configured 100 ms becomes 250.
		this.flushStalePrimaryPackets(System.currentTimeMillis(), Math.max(250L, this.config.secondary_timeout_ms));
	}

	void flushStalePrimaryPacketsForTests(long now, long timeoutMs) {
		this.flushStalePrimaryPackets(now, timeoutMs);
	}

	/**
	 * Flushes only when the oldest packet has waited at least timeoutMs. For example, with
	 * createdAt 1000 and a 250 ms timeout, now = 1249 does nothing and now = 1250 flushes. Every
	 * pending packet is then delivered in FIFO order with sequence -1, the ordering state and lane
	 * are torn down, and the state becomes SINGLE_FALLBACK unless failover is active.
	 */
	private synchronized void flushStalePrimaryPackets(long now, long timeoutMs) {
		List<OrderedInboundPacket> fallbackPrimaryPackets = new ArrayList<>();
		synchronized (this.primaryOrderingLock) {
			PendingPrimaryPacket oldest = this.pendingPrimaryPackets.peekFirst();
			if (oldest == null || now - oldest.createdAtMs() < timeoutMs) {
				return;
			}

			while (!this.pendingPrimaryPackets.isEmpty()) {
				PendingPrimaryPacket packet = this.pendingPrimaryPackets.removeFirst();
				this.primaryMarkerTimeouts.incrementAndGet();
				fallbackPrimaryPackets.add(new OrderedInboundPacket(
						-1L,
						packet.packetId(),
						ConnectionRole.PRIMARY,
						null,
						packet.packet(),
						packet.listener()
				));
			}
			this.pendingPrimaryMarkers.clear();
			this.orderedInboundBuffer.reset(0L);
			this.reorderingBuffer.reset(0L);
		}

		this.protocolMultiplexAvailable = false;
		this.remoteCapability = NeoRemoteCapability.vanillaFallback();
		this.secondaryFailoverReadyForTests = false;
		this.secondaryLane.stop();
		if (!this.failoverActive) {
			this.state = DualConnectionState.SINGLE_FALLBACK;
		}
		NeoClient.LOGGER.warn("Neo primary marker timed out; falling back to the single primary Minecraft connection.");

		// Dispatch runs after the lock is released, in the same order the packets were queued.
		for (OrderedInboundPacket packet : fallbackPrimaryPackets) {
			if (this.dispatchPrimaryFrame(packet)) {
				this.primaryInboundFramesMerged.incrementAndGet();
			}
		}
	}

	/**
	 * Removes markers whose sequence the ordered buffer has already moved past, smallest first.
	 */
	private void dropStaleMarkersLocked() {
		while (!this.pendingPrimaryMarkers.isEmpty()
				&& this.pendingPrimaryMarkers.firstKey() < this.orderedInboundBuffer.nextSequence()) {
			this.pendingPrimaryMarkers.pollFirstEntry();
		}
	}

	/**
	 * Checks run in a fixed order. DUAL_OBSERVED and any state not listed show the configured
	 * mode's display name.
	 */
	private String displayMode() {
		if (!this.config.dual_tcp) {
			return "Aus";
		}
		if (this.state == DualConnectionState.SINGLE_FALLBACK) {
			return "Single";
		}
		if (this.state == DualConnectionState.DUAL_OBSERVED) {
			return this.config.parsedMode().displayName();
		}
		if (this.state == DualConnectionState.FAILOVER_ACTIVE) {
			return "Failover";
		}
		if (this.state == DualConnectionState.SECONDARY_CONNECTING || this.state == DualConnectionState.SECONDARY_RECONNECTING) {
			return "Probe";
		}
		if (this.state == DualConnectionState.ERROR) {
			return "Fehler";
		}
		return this.config.parsedMode().displayName();
	}

	/**
	 * Runs only while no endpoint is known, for example when no channel address could be parsed.
	 * The value comes from field_3761 of the server list entry.
	 */
	private void updateEndpointFromClient(class_310 client) {
		if (this.endpoint != null || client == null) {
			return;
		}

		class_642 serverInfo = client.method_1558();
		if (serverInfo != null) {
			this.endpoint = ServerEndpoint.parse(serverInfo.field_3761);
			if (this.endpoint != null) {
				NeoClient.LOGGER.info("Detected server endpoint {} from server list entry.", this.endpoint);
			}
		}
	}

	/**
	 * Demotion or vanilla capability wins first, then full multiplex readiness. Only after that is
	 * the raw lane status mapped, so a CONNECTED lane without multiplex still reports
	 * SINGLE_FALLBACK.
	 */
	private DualConnectionState deriveStateFromSecondaryLane() {
		SecondaryLaneStatus laneStatus = this.secondaryLane.status();
		if (this.secondaryLane.demotedToSingleFallback()
				|| this.remoteCapability.state() == NeoCapabilityState.VANILLA_FALLBACK) {
			return DualConnectionState.SINGLE_FALLBACK;
		}
		if (this.protocolMultiplexAvailable
				&& this.secondaryLane.isMultiplexMode()
				&& this.secondaryLane.isRecentlyHealthy()
				&& this.config.experimental_packet_split) {
			return DualConnectionState.DUAL_OBSERVED;
		}
		return switch (laneStatus) {
			case STOPPED -> DualConnectionState.PRIMARY_CONNECTED;
			case CONNECTING -> DualConnectionState.SECONDARY_CONNECTING;
			case CONNECTED -> DualConnectionState.SINGLE_FALLBACK;
			case RECONNECTING -> DualConnectionState.SECONDARY_RECONNECTING;
			case FAILED -> this.secondaryLane.isRecentlyHealthy()
					? DualConnectionState.SINGLE_FALLBACK
					: DualConnectionState.SECONDARY_RECONNECTING;
		};
	}

	/**
	 * Changes nothing and returns false when failover is not possible. Otherwise each entry into
	 * failover is counted.
	 */
	boolean enterFailoverForPrimaryLoss() {
		if (!this.canFailoverToSecondary()) {
			return false;
		}

		this.failoverActive = true;
		this.state = DualConnectionState.FAILOVER_ACTIVE;
		this.primaryDisconnectsSuppressed.incrementAndGet();
		NeoClient.LOGGER.warn("Primary Minecraft TCP channel closed; Neo is keeping the session alive through the secondary TCP lane.");
		return true;
	}

	/**
	 * The test flag can stand in for lane multiplex mode, but the config switches and capability
	 * checks still apply.
	 */
	private boolean canFailoverToSecondary() {
		return this.config.dual_tcp
				&& this.config.experimental_packet_split
				&& this.remoteCapability.multiplexReady()
				&& this.protocolMultiplexAvailable
				&& (this.secondaryLane.isMultiplexMode() || this.secondaryFailoverReadyForTests);
	}

	/**
	 * Ordering requires a live multiplex lane, a known last inbound id, the tracked channel and no
	 * failover. Failing any condition leaves the packet to normal handling.
	 */
	private boolean shouldOrderPrimaryInbound(class_2535 connection, class_2596<?> packet) {
		return connection != null
				&& packet != null
				&& !packet.method_55943()
				&& this.lastInboundPacketId >= 0
				&& (this.primaryConnection == null || connection == this.primaryConnection)
				&& this.config.dual_tcp
				&& this.config.experimental_packet_split
				&& this.remoteCapability.multiplexReady()
				&& this.protocolMultiplexAvailable
				&& this.secondaryLane.isMultiplexMode()
				&& !this.failoverActive;
	}

	/**
	 * Both latencies must be known and the lane recently healthy before the hysteresis margin is
	 * compared.
	 */
	private boolean secondaryShouldActAsPrimary() {
		long secondaryLatencyMs = this.secondaryLane.latencyMs();
		return this.config.prefer_lower_ping
				&& this.secondaryLane.isRecentlyHealthy()
				&& this.primaryLatencyMs >= 0L
				&& secondaryLatencyMs >= 0L
				&& secondaryLatencyMs + PRIMARY_PROMOTION_HYSTERESIS_MS < this.primaryLatencyMs;
	}

	private NeoRemoteCapability withDefaultSecondaryEndpoint(NeoRemoteCapability capability) {
		if (capability == null || !capability.multiplexReady() || this.endpoint == null) {
			return capability;
		}
		ServerEndpoint advertised = capability.secondaryEndpoint();
		if (advertised != null && !this.usesPrimaryHost(advertised)) {
			return capability;
		}

		int secondaryPort = advertised != null && advertised.port() > 0
				? advertised.port()
				: this.config.server_secondary_port > 0 ? this.config.server_secondary_port : this.endpoint.port();
		return new NeoRemoteCapability(
				capability.state(),
				capability.mode(),
				capability.session(),
				new ServerEndpoint(this.endpoint.host(), secondaryPort)
		);
	}

	private boolean usesPrimaryHost(ServerEndpoint advertised) {
		String host = advertised.host();
		return host == null
				|| host.isBlank()
				|| "*".equals(host)
				|| "0.0.0.0".equals(host)
				|| "::".equals(host);
	}

	/**
	 * Resets every piece of failover and ordering state and stops the lane. The pending queues are
	 * cleared under primaryOrderingLock and the buffers reset under this monitor because the
	 * ordering paths touch them from other threads.
	 */
	private void clearPrimaryConnection() {
		this.primaryConnection = null;
		this.failoverActive = false;
		this.protocolMultiplexAvailable = false;
		this.remoteCapability = NeoRemoteCapability.unknown();
		this.secondaryFailoverReadyForTests = false;
		synchronized (this.primaryOrderingLock) {
			this.pendingPrimaryPackets.clear();
			this.pendingPrimaryMarkers.clear();
		}
		synchronized (this) {
			this.reorderingBuffer.reset(0L);
			this.orderedInboundBuffer.reset(0L);
		}
		this.secondaryLane.stop();
		this.state = DualConnectionState.IDLE;
	}

	/**
	 * Each frame goes through acceptSecondaryInboundFrame, which also dispatches it, so the
	 * returned lists are not needed here.
	 */
	private void drainSecondaryInboundFrames() {
		NeoMultiplexFrame frame;
		while ((frame = this.secondaryLane.pollInboundFrame()) != null) {
			this.acceptSecondaryInboundFrame(frame);
		}
	}

	/**
	 * PRIMARY entries are dispatched directly. Other entries are converted, collected and
	 * dispatched, with success and failure counted separately.
	 */
	private List<MultipathFrame> dispatchReadyOrderedFrames(List<OrderedInboundPacket> readyFrames) {
		if (readyFrames == null || readyFrames.isEmpty()) {
			return List.of();
		}

		List<MultipathFrame> secondaryReady = new ArrayList<>();
		for (OrderedInboundPacket frame : readyFrames) {
			if (frame.role() == ConnectionRole.PRIMARY) {
				if (this.dispatchPrimaryFrame(frame)) {
					this.primaryInboundFramesMerged.incrementAndGet();
				}
				continue;
			}

			MultipathFrame multipathFrame = frame.asMultipathFrame();
			if (multipathFrame == null) {
				continue;
			}
			secondaryReady.add(multipathFrame);
			this.secondaryInboundFramesMerged.incrementAndGet();
			if (this.dispatchSecondaryFrame(multipathFrame)) {
				this.secondaryPacketsDispatched.incrementAndGet();
			} else {
				this.secondaryDispatchFailures.incrementAndGet();
			}
		}
		return secondaryReady;
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	private boolean dispatchPrimaryFrame(OrderedInboundPacket frame) {
		class_2596<?> packet = frame.packet();
		class_2547 listener = frame.listener();
		if (packet == null || listener == null || !listener.method_52413(packet)) {
			return false;
		}

		try {
			class_2596 rawPacket = packet;
			rawPacket.method_11054(listener);
			this.onInboundPacket(packet);
			this.onInboundPacketId(frame.packetId());
			return true;
		} catch (class_2987 ignored) {
			this.onInboundPacket(packet);
			this.onInboundPacketId(frame.packetId());
			return true;
		} catch (Exception exception) {
			NeoClient.LOGGER.debug("Could not dispatch Neo ordered primary inbound packet.", exception);
			return false;
		}
	}

	/**
	 * Uses the current primary connection's inbound state and listener. Without a connection the
	 * listener is null, so dispatch returns false.
	 */
	boolean dispatchSecondaryFrame(MultipathFrame frame) {
		class_2535 connection = this.primaryConnection;
		class_9127<?> inboundState = NeoClientConnectionHooks.inboundState(connection);
		class_2547 listener = connection == null ? null : connection.method_10744();
		return this.dispatchSecondaryFrame(frame, inboundState, listener);
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	boolean dispatchSecondaryFrame(
			MultipathFrame frame,
			class_9127<?> inboundState,
			class_2547 listener
	) {
		if (frame == null || inboundState == null || listener == null) {
			return false;
		}

		// The wrapped buffer is released in finally on every path, including the early false
		// return.
		ByteBuf buffer = Unpooled.wrappedBuffer(frame.payload());
		try {
			class_2596 packet = (class_2596) inboundState.comp_2236().decode(buffer);
			if (!listener.method_52413(packet)) {
				return false;
			}
			packet.method_11054(listener);
			this.onInboundPacket(packet);
			this.onInboundPacketId(frame.packetId());
			return true;
		} catch (class_2987 ignored) {
			this.onInboundPacketId(frame.packetId());
			return true;
		} catch (Exception exception) {
			NeoClient.LOGGER.debug("Could not dispatch Neo secondary inbound packet.", exception);
			return false;
		} finally {
			buffer.release();
		}
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	private byte[] encodePacketForSecondary(
			class_2596<?> packet,
			class_9127<?> outboundState
	) throws Exception {
		// The codec writes into a fresh buffer inside NeoCodecCaptureGuard.callSuppressed. Its
		// readable bytes are copied into an array before the buffer is released.
		ByteBuf buffer = Unpooled.buffer();
		try {
			NeoCodecCaptureGuard.callSuppressed(() -> {
				((class_9127) outboundState).comp_2236().encode(buffer, packet);
				return null;
			});
			byte[] encoded = new byte[buffer.readableBytes()];
			buffer.getBytes(buffer.readerIndex(), encoded);
			return encoded;
		} finally {
			buffer.release();
		}
	}

	/**
	 * The leading VarInt of the encoded bytes is taken as the packet id.
	 */
	private int readPacketId(byte[] encodedPacket) throws IOException {
		return MinecraftStatusCodec.readVarInt(new DataInputStream(new ByteArrayInputStream(encodedPacket)));
	}

	/**
	 * The ping is read from the player list entry found by field_1724's method_5667. Negative
	 * values are clamped to 0, and nothing changes if the entry is missing.
	 */
	private void updatePrimaryLatency(class_310 client) {
		if (client == null || client.field_1724 == null || client.method_1562() == null) {
			return;
		}

		class_640 entry = client.method_1562().method_2871(client.field_1724.method_5667());
		if (entry != null) {
			this.primaryLatencyMs = Math.max(0, entry.method_2959());
		}
	}

	/**
	 * Records direction, description, the method_55943 flag (false for a null packet) and the
	 * wall-clock time.
	 */
	private PacketObservation observe(PacketDirection direction, class_2596<?> packet) {
		return new PacketObservation(
				direction,
				this.describePacket(packet),
				packet != null && packet.method_55943(),
				System.currentTimeMillis()
		);
	}

	/**
	 * Falls back to the class name when no type id is available.
	 */
	private String describePacket(class_2596<?> packet) {
		if (packet == null) {
			return "unknown";
		}

		class_9145<?> packetType = packet.method_55846();
		if (packetType != null && packetType.comp_2231() != null) {
			return packetType.comp_2231().toString();
		}
		return packet.getClass().getName();
	}

	/**
	 * createdAtMs is what the stale-marker timeout measures against.
	 */
	private record PendingPrimaryPacket(
			int packetId,
			class_2596<?> packet,
			class_2547 listener,
			long createdAtMs
	) {
	}

}
