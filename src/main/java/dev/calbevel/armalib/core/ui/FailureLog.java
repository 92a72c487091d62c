/*
 * Remembers, per cover key, when requests last failed and how often, so callers can hold back
 * retries. note records a failure, resting says whether to wait, and gaveUp says whether attempts
 * are spent. Every method locks the same instance, so threads can share one log. Entries keep
 * insertion order and are capped, and the oldest is dropped first.
 */
package dev.calbevel.armalib.core.ui;

import java.util.LinkedHashMap;
import java.util.Map;

/** The retry policy of the artwork cache. */
public final class FailureLog {

    public static final int MAX_ENTRIES = 512;

    /** One remembered failure. */
    public record Failure(long at, int count) {}

    static final long RETRY_MILLIS = 15_000L;
    static final int MAX_ATTEMPTS = 3;

    private final Map<String, Failure> failures = new LinkedHashMap<>();
    private final int max;

    public FailureLog() {
        this(MAX_ENTRIES);
    }

    FailureLog(int max) {
        this.max = max;
    }

    public synchronized Failure get(String key) {
        return failures.get(key);
    }

    /** Counts a failure, and returns whether it is the first for this cover. */
    public synchronized boolean note(String key, long now) {
        return note(key, now, false);
    }

    /**
     * Remembers a failure. {@code lasting} means the cover cannot be had and no retry changes that,
     * so all attempts are spent in this one.
     */
    public synchronized boolean note(String key, long now, boolean lasting) {
        // Removing before putting moves a repeated key to the end of the insertion order, so
        // eviction drops the cover whose last failure is oldest.
        Failure previous = failures.remove(key);
        int attempts = lasting ? MAX_ATTEMPTS : (previous == null ? 1 : previous.count() + 1);
        failures.put(key, new Failure(now, attempts));
        if (failures.size() > max) {
            // An evicted cover loses its count and its wait, even a spent one, so it may be
            // requested again.
            failures.remove(failures.keySet().iterator().next());
        }
        return previous == null;
    }

    /** Whether a request for this cover must not be re-sent yet. */
    public synchronized boolean resting(String key, long now) {
        Failure last = failures.get(key);
        // A spent cover rests until it is removed, cleared or evicted. Otherwise it waits 15
        // seconds from its last failure: one that failed at 20,000 and is asked about at 30,000
        // still rests.
        return last != null && (spent(last) || now - last.at() < RETRY_MILLIS);
    }

    /** Whether this cover has spent all its attempts. */
    public synchronized boolean gaveUp(String key) {
        Failure last = failures.get(key);
        return last != null && spent(last);
    }

    private static boolean spent(Failure failure) {
        return failure.count() >= MAX_ATTEMPTS;
    }

    /** Forgets a failure, so the next request may go out again. */
    public synchronized void remove(String key) {
        failures.remove(key);
    }

    /** Forgets everything, so every cover may be requested again. */
    public synchronized void clear() {
        failures.clear();
    }

    public synchronized int size() {
        return failures.size();
    }
}
