/*
 * Tests NeoServerSession on its own. The server's execute only records tasks, and the play
 * handler's disconnect only records the reason. The tests cover in-order acceptance of serverbound
 * frames and the ack-and-resend cycle of clientbound frames, where a primary marker waits behind
 * an unacked frame. They also check that failover lasts until the matching lane writer is
 * detached, and that a session is removed along with its handler.
 */
package dev.neo.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.neo.network.NeoFrameType;
import dev.neo.network.NeoMultiplexFrame;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_2535;
import net.minecraft.class_2561;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;

class NeoServerSessionTest {
	/**
	 * Tasks the session hands to the server; none run unless a test runs them.
	 */
	private final List<Runnable> serverTasks = new CopyOnWriteArrayList<>();
	private final List<class_2561> disconnects = new CopyOnWriteArrayList<>();
	private final MinecraftServer server = new MinecraftServer() {
		@Override
		public void execute(Runnable task) {
			NeoServerSessionTest.this.serverTasks.add(task);
		}
	};
	/**
	 * Disconnect reasons are recorded instead of sent, so the failover test can read them.
	 */
	private final class_3244 handler = new class_3244(this.server, new class_2535()) {
		@Override
		public void method_52396(class_2561 reason) {
			NeoServerSessionTest.this.disconnects.add(reason);
		}
	};
	private final NeoServerMultiplexBridge bridge = new NeoServerMultiplexBridge();
	/**
	 * The bridge can look this session up by id until its handler is removed.
	 */
	private final NeoServerSession session = this.bridge.registerSession(this.server, this.handler);

	@Test
	void serverboundFramesAreTakenInOrderOnly() {
		// The first expected sequence is 0, so 1 is rejected.
		assertEquals(NeoServerSession.ServerboundFrameResult.REJECT_OUT_OF_ORDER, this.session.acceptServerboundPacketFrame(packet(1L)));
		assertEquals(NeoServerSession.ServerboundFrameResult.DISPATCH_AND_ACK, this.session.acceptServerboundPacketFrame(packet(0L)));
		// Repeating 0 is reported as a duplicate and, as the assertion below shows, is not
		// dispatched again.
		assertEquals(NeoServerSession.ServerboundFrameResult.ACK_DUPLICATE, this.session.acceptServerboundPacketFrame(packet(0L)));
		// 1 is now in order; only the two dispatched frames reached the server.
		assertEquals(NeoServerSession.ServerboundFrameResult.DISPATCH_AND_ACK, this.session.acceptServerboundPacketFrame(packet(1L)));
		assertEquals(2, this.serverTasks.size());
		assertFalse(NeoServerSession.ServerboundFrameResult.ACK_DUPLICATE.dispatch());
		assertFalse(NeoServerSession.ServerboundFrameResult.REJECT_OUT_OF_ORDER.ack());
	}

	@Test
	void clientboundFramesWaitForTheirAckAndAreResentOnTick() {
		List<NeoMultiplexFrame> written = new CopyOnWriteArrayList<>();
		// With no secondary writer attached, nothing can be sent.
		assertFalse(this.session.sendClientboundFrame(40, new byte[] {40}));
		this.session.attachSecondaryWriter(written::add);

		assertTrue(this.session.sendClientboundFrame(40, new byte[] {40}));
		// The marker is held while frame 40 awaits its ack, so only one frame has been written and
		// one is pending.
		assertTrue(this.session.sendPrimaryMarker(2));
		assertEquals(1, written.size());
		assertEquals(1L, this.session.pendingClientboundFrames());

		// With a 60000 ms resend delay, nothing is overdue yet.
		this.session.tickClientboundReliability(System.currentTimeMillis(), 60_000L);
		assertEquals(1, written.size());
		// One second later, with a 500 ms delay, the frame is overdue and the same frame is
		// written again.
		this.session.tickClientboundReliability(System.currentTimeMillis() + 1_000L, 500L);
		assertEquals(List.of(written.get(0), written.get(0)), written);
		assertEquals(1L, this.session.clientboundFramesRetried());

		// An ack naming packet id 2 does not match the pending frame for id 40.
		assertFalse(this.session.ackClientboundFrame(new NeoMultiplexFrame(NeoFrameType.ACK, 0L, 2, new byte[0])));
		// Acking id 40 clears it and releases the held marker, written third with sequence 1.
		assertTrue(this.session.ackClientboundFrame(new NeoMultiplexFrame(NeoFrameType.ACK, 0L, 40, new byte[0])));
		assertEquals(3, written.size());
		assertEquals(NeoFrameType.PRIMARY_MARKER, written.get(2).type());
		assertEquals(1L, written.get(2).sequence());
	}

	@Test
	void failoverHoldsThePlayerUntilTheLaneIsLostToo() {
		// No writer is attached yet, so failover is refused.
		assertFalse(this.session.enterPrimaryFailover());
		NeoServerSession.NeoFrameWriter writer = frame -> true;
		this.session.attachSecondaryWriter(writer);
		assertTrue(this.session.enterPrimaryFailover());
		assertTrue(this.session.primaryFailoverActive());

		// Detaching a different writer object leaves failover active; only the attached instance
		// ends it.
		this.session.detachSecondaryWriter(frame -> true);
		assertTrue(this.session.primaryFailoverActive());
		// Detaching the attached writer ends failover and schedules a disconnect, whose
		// end-of-stream reason appears once the tasks run.
		this.session.detachSecondaryWriter(writer);
		assertFalse(this.session.primaryFailoverActive());
		this.serverTasks.forEach(Runnable::run);
		assertEquals("disconnect.endOfStream", this.disconnects.get(0).toString());
	}

	@Test
	void sessionsAreRemovedWithTheirHandler() {
		assertEquals(this.session, this.bridge.session(this.session.sessionId()));
		// Removing the handler also drops its session from the lookup.
		this.bridge.removeHandler(this.handler);
		assertNull(this.bridge.session(this.session.sessionId()));
	}

	private static NeoMultiplexFrame packet(long sequence) {
		return new NeoMultiplexFrame(NeoFrameType.PACKET, sequence, 40, new byte[] {40});
	}
}
