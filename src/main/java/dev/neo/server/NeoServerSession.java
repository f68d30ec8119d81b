/*
 * Manages a secondary frame channel that runs beside a primary connection handler. Outgoing frames
 * are numbered from one shared counter and queued. They are written through the attached writer
 * one at a time, and each is held until an ACK with a matching sequence and packet id arrives; a
 * periodic tick resends it after a timeout. Incoming packet frames are accepted only in strict
 * sequence order, then decoded and applied to the handler on the server thread. Failover mode
 * keeps the secondary channel dispatching while the primary is closed, and losing the writer
 * during failover disconnects the handler.
 */
package dev.neo.server;

import dev.neo.Neo;
import dev.neo.network.NeoFrameType;
import dev.neo.network.NeoMultiplexFrame;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_2547;
import net.minecraft.class_2561;
import net.minecraft.class_2596;
import net.minecraft.class_3244;
import net.minecraft.class_9127;
import net.minecraft.server.MinecraftServer;

public final class NeoServerSession {
    private final String sessionId;
    private final MinecraftServer server;
    private final class_3244 handler;
    /**
     * Numbers both packet and marker frames, so they interleave in one sequence: for example
     * packet 0, marker 1, packet 2.
     */
    private final AtomicLong clientboundSequence = new AtomicLong();
    /**
     * The next serverbound sequence that will be dispatched, starting at 0.
     */
    private final AtomicLong nextServerboundSequence = new AtomicLong();
    /**
     * Counts how many times failover has been entered, not how many calls were made while it was
     * already active.
     */
    private final AtomicLong primaryDisconnectsSuppressed = new AtomicLong();
    /**
     * This queue and the fields below it up to the retry count are guarded by this object's
     * monitor.
     */
    private final Deque<NeoMultiplexFrame> pendingClientboundFrames = new ArrayDeque<>();
    /**
     * The single frame currently in flight; it stays here until it is acknowledged or requeued.
     */
    private NeoMultiplexFrame awaitingClientboundAck;
    private long awaitingClientboundAckSinceMs;
    private long clientboundFramesAcked;
    private long clientboundFramesRetried;
    /**
     * Volatile so that the unsynchronized checks in the send and failover methods see an attach or
     * detach made on another thread.
     */
    private volatile NeoFrameWriter secondaryWriter;
    private volatile boolean primaryFailoverActive;

    NeoServerSession(String sessionId, MinecraftServer server, class_3244 handler) {
        this.sessionId = sessionId;
        this.server = server;
        this.handler = handler;
    }

    public String sessionId() {
        return this.sessionId;
    }

    boolean belongsTo(class_3244 otherHandler) {
        return this.handler == otherHandler;
    }

    void attachSecondaryWriter(NeoFrameWriter writer) {
        this.secondaryWriter = writer;
        // Flushes at once so that markers queued while no writer was attached go out without
        // waiting for a tick.
        flushClientboundFrames(System.currentTimeMillis());
    }

    void detachSecondaryWriter(NeoFrameWriter writer) {
        // The identity check stops a late detach of an old writer from clearing a newer one.
        if (this.secondaryWriter == writer) {
            this.secondaryWriter = null;
            // Puts the unacknowledged frame back at the head, so it is the first frame written
            // after the next attach.
            requeueAwaitingClientboundFrame();
            if (this.primaryFailoverActive) {
                leavePrimaryFailover();
                // During failover no channel is left once the writer is gone, so the handler is
                // disconnected.
                disconnectAfterFailoverLoss();
            }
        }
    }

    boolean hasSecondaryWriter() {
        return this.secondaryWriter != null;
    }

    boolean primaryFailoverActive() {
        return this.primaryFailoverActive;
    }

    boolean canFailoverPrimary() {
        return this.secondaryWriter != null;
    }

    boolean enterPrimaryFailover() {
        if (!canFailoverPrimary()) {
            return false;
        }
        // The counter only rises on the switch from inactive to active.
        if (!this.primaryFailoverActive) {
            this.primaryDisconnectsSuppressed.incrementAndGet();
        }
        this.primaryFailoverActive = true;
        return true;
    }

    void leavePrimaryFailover() {
        this.primaryFailoverActive = false;
    }

    long primaryDisconnectsSuppressed() {
        return this.primaryDisconnectsSuppressed.get();
    }

    /**
     * Returns how many sequence numbers have been handed out, which includes markers.
     */
    long secondaryClientboundFrames() {
        return this.clientboundSequence.get();
    }

    synchronized long pendingClientboundFrames() {
        return this.pendingClientboundFrames.size();
    }

    synchronized boolean hasAwaitingClientboundAck() {
        return this.awaitingClientboundAck != null;
    }

    synchronized long clientboundFramesAcked() {
        return this.clientboundFramesAcked;
    }

    synchronized long clientboundFramesRetried() {
        return this.clientboundFramesRetried;
    }

    boolean sendClientboundFrame(int packetId, byte[] encodedPacket) {
        // Fails for null or empty payloads and when no writer is attached; markers are the only
        // frames queued without a writer.
        if (this.secondaryWriter == null || encodedPacket == null || encodedPacket.length == 0) {
            return false;
        }
        long sequence = this.clientboundSequence.getAndIncrement();
        return enqueueClientboundFrame(new NeoMultiplexFrame(NeoFrameType.PACKET, sequence, packetId, encodedPacket));
    }

    boolean sendPrimaryMarker(int packetId) {
        long sequence = this.clientboundSequence.getAndIncrement();
        // Uses the overload that queues the marker even when no writer is attached.
        return enqueueClientboundFrame(new NeoMultiplexFrame(NeoFrameType.PRIMARY_MARKER, sequence, packetId, new byte[0]), true);
    }

    synchronized boolean ackClientboundFrame(NeoMultiplexFrame frame) {
        NeoMultiplexFrame awaiting = this.awaitingClientboundAck;
        if (frame == null || frame.type() != NeoFrameType.ACK || awaiting == null) {
            return false;
        }
        // Both the sequence and the packet id must match the in-flight frame; stale or mismatched
        // ACKs are ignored and return false.
        if (awaiting.sequence() != frame.sequence() || awaiting.packetId() != frame.packetId()) {
            return false;
        }
        this.awaitingClientboundAck = null;
        this.awaitingClientboundAckSinceMs = 0L;
        this.clientboundFramesAcked++;
        // Clearing the in-flight slot lets the next queued frame be written.
        flushClientboundFrames(System.currentTimeMillis());
        return true;
    }

    synchronized void tickClientboundReliability(long nowMs, long timeoutMs) {
        if (this.awaitingClientboundAck == null) {
            // With nothing in flight, this retries a flush, which covers a frame left at the head
            // after a failed write.
            flushClientboundFrames(nowMs);
            return;
        }
        // Example: sent at 1000 with a 500 ms timeout, a tick at 1400 waits and a tick at 1500
        // resends.
        if (nowMs - this.awaitingClientboundAckSinceMs < timeoutMs) {
            return;
        }
        NeoFrameWriter writer = this.secondaryWriter;
        if (writer == null) {
            return;
        }
        if (writer.write(this.awaitingClientboundAck)) {
            // The timer restarts only after a successful write, so a failed resend is tried again
            // on the next tick.
            this.awaitingClientboundAckSinceMs = nowMs;
            this.clientboundFramesRetried++;
        }
    }

    private synchronized boolean enqueueClientboundFrame(NeoMultiplexFrame frame) {
        return enqueueClientboundFrame(frame, false);
    }

    private synchronized boolean enqueueClientboundFrame(NeoMultiplexFrame frame, boolean allowWithoutWriter) {
        if (this.secondaryWriter == null) {
            if (!allowWithoutWriter) {
                return false;
            }
            this.pendingClientboundFrames.addLast(frame);
            return true;
        }
        this.pendingClientboundFrames.addLast(frame);
        // The frame may stay queued if another frame is still waiting for its ACK.
        flushClientboundFrames(System.currentTimeMillis());
        return true;
    }

    // Only one clientbound frame is in flight at a time; the next is sent once it is acknowledged.
    private synchronized void flushClientboundFrames(long nowMs) {
        if (this.awaitingClientboundAck != null || this.pendingClientboundFrames.isEmpty()) {
            return;
        }
        NeoFrameWriter writer = this.secondaryWriter;
        if (writer == null) {
            return;
        }
        NeoMultiplexFrame frame = this.pendingClientboundFrames.removeFirst();
        if (writer.write(frame)) {
            this.awaitingClientboundAck = frame;
            this.awaitingClientboundAckSinceMs = nowMs;
        } else {
            // Putting the frame back at the front keeps the queue order after a failed write.
            this.pendingClientboundFrames.addFirst(frame);
        }
    }

    private synchronized void requeueAwaitingClientboundFrame() {
        if (this.awaitingClientboundAck == null) {
            return;
        }
        this.pendingClientboundFrames.addFirst(this.awaitingClientboundAck);
        this.awaitingClientboundAck = null;
        this.awaitingClientboundAckSinceMs = 0L;
    }

    ServerboundFrameResult acceptServerboundPacketFrame(NeoMultiplexFrame frame) {
        if (frame == null || frame.type() != NeoFrameType.PACKET) {
            return ServerboundFrameResult.REJECT_OUT_OF_ORDER;
        }
        // Example with 5 expected: 3 is re-acknowledged but not dispatched, 7 is rejected, and 5
        // advances the counter to 6 and is dispatched.
        long expected = this.nextServerboundSequence.get();
        if (frame.sequence() < expected) {
            return ServerboundFrameResult.ACK_DUPLICATE;
        }
        if (frame.sequence() > expected) {
            return ServerboundFrameResult.REJECT_OUT_OF_ORDER;
        }
        this.nextServerboundSequence.incrementAndGet();
        acceptPacketFrame(frame);
        return ServerboundFrameResult.DISPATCH_AND_ACK;
    }

    void acceptPacketFrame(NeoMultiplexFrame frame) {
        if (this.server == null) {
            return;
        }
        // Decoding and handling run on the server thread; without a server the frame is dropped.
        this.server.execute(() -> dispatchPacketFrame(frame));
    }

    private void dispatchPacketFrame(NeoMultiplexFrame frame) {
        class_9127<?> inboundState = NeoServerNetworkAccess.inboundState(this.handler);
        // Frames arriving after the session has closed are dropped silently.
        if (frame == null || inboundState == null || !sessionOpen()) {
            return;
        }

        // The buffer wraps the payload array without copying it, and the finally block releases
        // it.
        ByteBuf buffer = Unpooled.wrappedBuffer(frame.payload());
        try {
            class_2596<class_2547> packet = (class_2596<class_2547>) inboundState.comp_2236().decode(buffer);
            // The packet is not applied when the handler's method_52413 check returns false.
            if (!this.handler.method_52413(packet)) {
                return;
            }
            packet.method_11054(this.handler);
        } catch (Exception exception) {
            // Decode or handling errors are only logged at debug level, so one bad frame does not
            // affect later ones.
            Neo.LOGGER.debug("Could not dispatch Neo secondary serverbound packet.", exception);
        } finally {
            buffer.release();
        }
    }

    private boolean sessionOpen() {
        // Failover keeps the session open even when the handler's own check reports it closed.
        return this.handler != null && (this.handler.method_48106() || this.primaryFailoverActive);
    }

    private void disconnectAfterFailoverLoss() {
        if (this.server == null || this.handler == null) {
            return;
        }
        // The disconnect is scheduled on the server thread rather than run on the caller's thread.
        this.server.execute(() -> this.handler.method_52396(class_2561.method_43471("disconnect.endOfStream")));
    }

    /**
     * Tells the caller whether to dispatch the frame and whether to send an ACK back.
     */
    enum ServerboundFrameResult {
        DISPATCH_AND_ACK(true, true),
        ACK_DUPLICATE(false, true),
        REJECT_OUT_OF_ORDER(false, false);

        private final boolean dispatch;
        private final boolean ack;

        ServerboundFrameResult(boolean dispatch, boolean ack) {
            this.dispatch = dispatch;
            this.ack = ack;
        }

        boolean dispatch() {
            return this.dispatch;
        }

        boolean ack() {
            return this.ack;
        }
    }

    interface NeoFrameWriter {
        /**
         * Returns true when the frame was written; on false the session keeps the frame queued or
         * in flight for a later attempt.
         */
        boolean write(NeoMultiplexFrame frame);
    }
}
