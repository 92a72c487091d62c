/*
 * Checks the daemon thread helpers. A factory names its threads after a prefix plus a count from
 * 1, named uses the name as given, create returns an unstarted thread and start runs one. The
 * single scheduler's worker gets the counted name "tick-1", and a blank prefix is refused.
 */
package dev.calbevel.armalib.core.thread;

import org.junit.jupiter.api.Test;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class DaemonThreadsTest {

    @Test
    void makesNamedDaemonThreadsAndAScheduler() throws Exception {
        ThreadFactory factory = DaemonThreads.factory("io");
        Thread first = factory.newThread(() -> {});
        assertEquals("io-1", first.getName());
        // Each further thread from the same factory takes the next number.
        assertEquals("io-2", factory.newThread(() -> {}).getName());
        assertTrue(first.isDaemon());
        assertEquals("render", DaemonThreads.named("render").newThread(() -> {}).getName());

        Thread created = DaemonThreads.create("worker", () -> {});
        assertEquals(Thread.State.NEW, created.getState());
        assertTrue(created.isDaemon());
        // A one-element array lets the lambda set a flag, since a lambda may only capture
        // effectively final locals.
        boolean[] ran = {false};
        // Joining waits until the task has run, so the flag is set before it is checked.
        DaemonThreads.start("started", () -> ran[0] = true).join();
        assertTrue(ran[0]);

        ScheduledExecutorService scheduler = DaemonThreads.singleScheduled("tick");
        try {
            // The task returns the thread it ran on, so that thread's name and daemon flag can be
            // checked here; get blocks until the delayed task has finished.
            Thread worker = scheduler.schedule(Thread::currentThread, 1, TimeUnit.MILLISECONDS).get();
            assertEquals("tick-1", worker.getName());
            assertTrue(worker.isDaemon());
        } finally {
            // Stopping the scheduler in finally still happens when an assertion fails.
            scheduler.shutdownNow();
        }
        assertThrows(IllegalArgumentException.class, () -> DaemonThreads.factory(" "));
    }
}
