/*
 * Tests DualConnectionManager as it merges packets held from the primary connection with frames
 * from the secondary lane in sequence order, drops to a single connection when markers time out,
 * fails over to the secondary when the primary goes inactive, and routes outbound packet ids by
 * latency. Each test drives the manager through its test hooks, then checks the handled list, the
 * counters, state() and hudText(). JUnit makes a new instance for each test method, so every test
 * gets a fresh manager, and the manager is closed after each one.
 */
package dev.neo.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.neo.config.NeoNetworkConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.GameProtocol;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DualConnectionManagerTest {
	/**
	 * Packets the manager hands to listener, in delivery order; every merge assertion compares
	 * against this list.
	 */
	private final List<GameProtocol.GamePacket> handled = new CopyOnWriteArrayList<>();
	private final GameProtocol.Listener listener = this.handled::add;
	/**
	 * Built from a default NeoNetworkConfig, so every test runs with the default thresholds.
	 */
	private final DualConnectionManager manager = new DualConnectionManager(new NeoNetworkConfig());

	@AfterEach
	void close() {
		// Closing after each test shuts down whatever the manager started during it.
		this.manager.close();
	}

	@Test
	void primaryPacketsWaitForTheirMarkerAndMergeInSequenceWithSecondaryFrames() {
		GameProtocol.Chat first = new GameProtocol.Chat("first");
		// The primary packet with id 1 is held until a PRIMARY_MARKER naming id 1 arrives on the
		// secondary.
		this.manager.queuePrimaryInboundForTests(1, first, this.listener);
		// The secondary frame has sequence 1, but sequence 0 is still outstanding, so nothing is
		// released and nothing is handled.
		List<MultipathFrame> early = this.manager.acceptSecondaryInboundFrame(new NeoMultiplexFrame(NeoFrameType.PACKET, 1L, 40, new byte[] {40}));
		assertEquals(List.of(), early);
		assertEquals(List.of(), this.handled);

		// The marker takes sequence 0 and names id 1. The held Chat goes straight to the listener,
		// and the waiting frame at sequence 1 follows, so the returned list holds just that frame.
		List<MultipathFrame> released = this.manager.acceptSecondaryInboundFrame(new NeoMultiplexFrame(NeoFrameType.PRIMARY_MARKER, 0L, 1, new byte[0]));
		assertEquals(List.of(first), this.handled);
		assertEquals(1, released.size());
		assertEquals(1L, released.get(0).sequence());
		assertEquals(ConnectionRole.SECONDARY, released.get(0).source());

		// A marker that comes before its packet waits for it.
		this.manager.acceptSecondaryInboundFrame(new NeoMultiplexFrame(NeoFrameType.PRIMARY_MARKER, 2L, 1, new byte[0]));
		GameProtocol.Chat second = new GameProtocol.Chat("second");
		// Queuing the matching id-1 packet finds the marker already waiting at sequence 2, so the
		// packet is delivered at once.
		this.manager.queuePrimaryInboundForTests(1, second, this.listener);
		assertEquals(List.of(first, second), this.handled);
		// Two primary packets were merged through markers; the single secondary frame was merged
		// at sequence 1.
		assertEquals(2L, this.manager.primaryInboundFramesMerged());
		assertEquals(1L, this.manager.secondaryInboundFramesMerged());
	}

	@Test
	void aMissingMarkerFlushesThePacketsAndFallsBackToTheSingleConnection() {
		long now = System.currentTimeMillis();
		GameProtocol.Chat stale = new GameProtocol.Chat("stale");
		GameProtocol.Chat fresh = new GameProtocol.Chat("fresh");
		// Queued 5000 ms before now, and no marker is ever sent for it.
		this.manager.queuePrimaryInboundForTests(1, stale, this.listener, now - 5_000L);
		this.manager.queuePrimaryInboundForTests(1, fresh, this.listener, now);

		// With a 10000 ms limit, the 5000 ms-old packet is not overdue, so nothing is flushed.
		this.manager.flushStalePrimaryPacketsForTests(now, 10_000L);
		assertEquals(List.of(), this.handled);

		// With a 3000 ms limit, the old packet is overdue. Both queued packets are flushed in
		// queue order, the fresh one included, and each counts as a marker timeout.
		this.manager.flushStalePrimaryPacketsForTests(now, 3_000L);
		assertEquals(List.of(stale, fresh), this.handled);
		assertEquals(2L, this.manager.primaryMarkerTimeouts());
		// After a marker timeout the manager is in single-connection fallback and the peer counts
		// as vanilla.
		assertEquals(DualConnectionState.SINGLE_FALLBACK, this.manager.state());
		assertEquals(NeoCapabilityState.VANILLA_FALLBACK, this.manager.remoteCapability().state());
		assertTrue(this.manager.hudText().endsWith("Modus: Single"));
	}

	@Test
	void losingThePrimaryFailsOverToTheSecondaryUntilRoutingFails() {
		// No multiplex-ready peer and no ready secondary yet, so an inactive primary is not taken
		// over.
		assertFalse(this.manager.onNettyChannelInactive(null));

		this.manager.applyRemoteCapability(new NeoRemoteCapability(NeoCapabilityState.NEO_MULTIPLEX_READY, "split", "s1", new ServerEndpoint("127.0.0.1", 1)));
		this.manager.markSecondaryFailoverReadyForTests();
		// With a ready peer and a failover-ready secondary, the inactive primary is absorbed and
		// failover begins.
		assertTrue(this.manager.onNettyChannelInactive(null));
		assertEquals(DualConnectionState.FAILOVER_ACTIVE, this.manager.state());
		assertTrue(this.manager.shouldSuppressDisconnection(null));
		// During failover, outbound id 2 is routed to the secondary.
		assertEquals(ConnectionRole.SECONDARY, this.manager.routeOutboundPacketId(2));
		assertTrue(this.manager.hudText().endsWith("Modus: Failover"));

		// A routing failure ends failover. Disconnects are no longer suppressed, the state becomes
		// ERROR, and the counter shows one suppressed disconnect.
		assertTrue(this.manager.releaseFailoverAfterRoutingFailure(null));
		assertFalse(this.manager.shouldSuppressDisconnection(null));
		assertEquals(DualConnectionState.ERROR, this.manager.state());
		assertEquals(1L, this.manager.primaryDisconnectsSuppressed());
	}

	@Test
	void aPromotedSecondarySwapsTheSplitRoutes() {
		this.manager.applyRemoteCapability(new NeoRemoteCapability(NeoCapabilityState.NEO_MULTIPLEX_READY, "split", "s1", new ServerEndpoint("127.0.0.1", 1)));
		// Secondary at 34 ms against primary at 40 ms is a 6 ms lead, which swaps the split
		// routes: id 2 goes to the secondary and id 40 to the primary.
		this.manager.markSecondaryHealthyForTests(34L);
		this.manager.setPrimaryLatencyForTests(40L);
		assertEquals(ConnectionRole.SECONDARY, this.manager.routeOutboundPacketId(2));
		assertEquals(ConnectionRole.PRIMARY, this.manager.routeOutboundPacketId(40));

		// At 35 ms the lead is only 5 ms, so the routes return to normal.
		this.manager.markSecondaryHealthyForTests(35L);
		assertEquals(ConnectionRole.PRIMARY, this.manager.routeOutboundPacketId(2));
		assertEquals(ConnectionRole.SECONDARY, this.manager.routeOutboundPacketId(40));
	}
}
