package dev.neo.network;

import java.util.ArrayList;
import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * Sequence-numbered buffer that holds out-of-order values and releases them in order.
 */
public final class ReorderingBuffer<T> {
    private final NavigableMap<Long, T> pending = new TreeMap<>();
    private final int maxBufferedFrames;
    private long nextSequence;

    public ReorderingBuffer(long initialSequence, int maxBufferedFrames) {
        this.nextSequence = initialSequence;
        // Capacity is clamped to at least 1, so zero or negative still buffers one frame.
        this.maxBufferedFrames = Math.max(1, maxBufferedFrames);
    }

    public synchronized List<T> accept(long sequence, T value) {
        // Sequences already released are dropped silently.
        if (sequence < nextSequence) {
            return List.of();
        }

        // A sequence already pending is exempt, so a duplicate never throws, and so is the awaited
        // sequence, which drains the buffer. putIfAbsent keeps the first value.
        if (pending.size() >= maxBufferedFrames && !pending.containsKey(sequence) && sequence != nextSequence) {
            throw new IllegalStateException(
                    "Reordering buffer full while waiting for sequence " + nextSequence
            );
        }

        pending.putIfAbsent(sequence, value);
        return drainReady();
    }

    public synchronized List<T> drainReady() {
        List<T> ready = new ArrayList<>();
        // Release stops at the first gap. For example, with next 5 and pending {6, 7}, accepting 5
        // returns [5, 6, 7] and next becomes 8.
        while (pending.containsKey(nextSequence)) {
            ready.add(pending.remove(nextSequence));
            nextSequence++;
        }
        return ready;
    }

    public synchronized void reset(long initialSequence) {
        pending.clear();
        nextSequence = initialSequence;
    }

    public synchronized long nextSequence() {
        return nextSequence;
    }

    public synchronized int pendingCount() {
        return pending.size();
    }
}
