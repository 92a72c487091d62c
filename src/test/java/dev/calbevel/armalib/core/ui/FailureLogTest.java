/*
 * Checks a log that holds back retries of failed requests by key. note records a failure at a
 * time, resting tells whether a retry must still wait, and gaveUp tells whether the attempts are
 * spent. A log with a capacity evicts the key whose last failure is oldest.
 */
package dev.calbevel.armalib.core.ui;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class FailureLogTest {

    @Test
    void holdsBackRetriesOfFailedRequests() {
        FailureLog log = new FailureLog();
        // After one failure at 20,000, a retry still rests at 30,000 but not at 35,000, so the
        // wait ends between 10,000 and 15,000 later.
        assertTrue(log.note("cover", 20_000));
        assertTrue(log.resting("cover", 30_000));
        assertFalse(log.resting("cover", 35_000));
        // The second note returns false, and after the third gaveUp is true.
        assertFalse(log.note("cover", 40_000));
        log.note("cover", 41_000);
        assertTrue(log.gaveUp("cover"));
        assertTrue(log.resting("cover", 1_000_000), "a spent cover rests until removed");
        log.remove("cover");
        assertFalse(log.resting("cover", 41_000));

        // Passing true marks the failure as lasting, which spends every attempt at once.
        log.note("gone", 0, true);
        assertTrue(log.gaveUp("gone"), "a lasting failure spends every attempt");
        log.clear();
        assertFalse(log.gaveUp("gone"));
    }

    @Test
    void theCoverWhoseLastFailureIsOldestIsEvictedFirst() {
        FailureLog log = new FailureLog(2);
        log.note("a", 0);
        log.note("b", 1);
        log.note("a", 2);
        // Noting a again at 2 leaves b with the oldest last failure, so adding c to a log that
        // holds 2 drops b.
        log.note("c", 3);
        assertNull(log.get("b"));
        assertEquals(new FailureLog.Failure(2, 2), log.get("a"));
        assertEquals(2, log.size());
    }
}
