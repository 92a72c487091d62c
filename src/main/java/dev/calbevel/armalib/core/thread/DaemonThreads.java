/*
 * Static helpers that build daemon threads with given names, either one at a time through create
 * and start, or through ThreadFactory lambdas, plus a single-thread scheduler built on the
 * counting factory; the class cannot be instantiated.
 */
package dev.calbevel.armalib.core.thread;

import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Named daemon threads: every thread made here has a name and never keeps
 * the JVM alive.
 */
public final class DaemonThreads {

    private DaemonThreads() {}

    /**
     * A factory that names threads {@code prefix-1}, {@code prefix-2}, … and
     * marks them daemon.
     */
    public static ThreadFactory factory(final String prefix) {
        Objects.requireNonNull(prefix, "prefix");
        if (prefix.isBlank()) {
            throw new IllegalArgumentException(
                    "a thread name prefix names the owner; it cannot be blank");
        }
        // Each factory has its own counter, so two factories with the same prefix both number from
        // 1 and can produce threads with equal names.
        final AtomicInteger counter = new AtomicInteger();
        return runnable -> {
            // incrementAndGet makes numbering start at 1 and stay distinct even when several
            // threads use this factory at once.
            final Thread thread = new Thread(runnable, prefix + "-" + counter.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * A factory that names every thread {@code name} (no counter) and marks
     * them daemon.
     */
    public static ThreadFactory named(final String name) {
        Objects.requireNonNull(name, "name");
        // Every thread from this factory gets the same name, and unlike factory, a blank name is
        // accepted here.
        return runnable -> create(name, runnable);
    }

    /** Builds one named daemon thread, not started. */
    public static Thread create(final String name, final Runnable task) {
        Objects.requireNonNull(name, "name");
        final Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        return thread;
    }

    /** Builds and starts one named daemon thread. */
    public static Thread start(final String name, final Runnable task) {
        final Thread thread = create(name, task);
        // Start is the only step added to create, so the returned thread may already be running or
        // finished.
        thread.start();
        return thread;
    }

    /**
     * One named daemon thread behind a {@link java.util.concurrent.ScheduledExecutorService}.
     */
    public static ScheduledExecutorService singleScheduled(final String name) {
        // The name goes through factory, so a blank name throws here and the single worker thread
        // is named name-1, not name.
        return Executors.newSingleThreadScheduledExecutor(factory(name));
    }
}
