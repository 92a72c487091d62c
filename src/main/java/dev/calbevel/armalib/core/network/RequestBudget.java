/*
 * Rate-limits callers by key using token buckets, each stored as a two-element double array
 * holding the token count and the last-seen nanos. take refills a bucket by elapsed seconds times
 * the rate, capped at burst, then spends one token if at least one is present. forget drops a
 * key's bucket, so the map holds only keys that have not been forgotten.
 */
package dev.calbevel.armalib.core.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

/**
 * Per-sender token buckets: each sender may spend up to a burst of tokens,
 * refilled at a steady rate per second. Each bucket is updated under its own
 * lock, since several threads may take from one sender's bucket at once.
 */
public final class RequestBudget<K> {

    private final int burst;
    private final double perSecond;
    private final LongSupplier clock;

    /** Token count and last-refill time, per sender. */
    private final Map<K, double[]> buckets = new ConcurrentHashMap<>();

    public RequestBudget(final int burst, final double perSecond) {
        this(burst, perSecond, System::nanoTime);
    }

    RequestBudget(final int burst, final double perSecond, final LongSupplier clock) {
        // The form !(perSecond > 0) also rejects NaN, which a perSecond <= 0 test would let
        // through.
        if (burst < 1 || !(perSecond > 0)) {
            throw new IllegalArgumentException("burst " + burst + ", rate " + perSecond);
        }
        this.burst = burst;
        this.perSecond = perSecond;
        this.clock = clock;
    }

    /** Spends a token, or says no. A fresh sender starts with a full burst. */
    public boolean take(final K sender) {
        return take(sender, this.clock.getAsLong());
    }

    public boolean take(final K sender, final long nanos) {
        // A new bucket starts full and is stamped with this call's time, so its first take sees
        // zero elapsed time.
        final double[] bucket = this.buckets.computeIfAbsent(
                sender, key -> new double[] {this.burst, nanos});
        synchronized (bucket) {
            // Example: burst 5, rate 2, a bucket at 0.5 tokens taken again 0.25 s later holds
            // min(5, 0.5 + 0.5) = 1.0, so the take succeeds and leaves 0.
            final double elapsed = (nanos - (long) bucket[1]) / 1_000_000_000.0;
            bucket[0] = Math.min(this.burst, bucket[0] + elapsed * this.perSecond);
            bucket[1] = nanos;
            // A refusal still keeps the refill and the new timestamp, so the partial tokens
            // already earned are not lost.
            if (bucket[0] < 1) {
                return false;
            }
            bucket[0] -= 1;
            return true;
        }
    }

    /** A sender that went away takes its bucket with it. */
    public void forget(final K sender) {
        this.buckets.remove(sender);
    }

    public int senders() {
        return this.buckets.size();
    }
}
