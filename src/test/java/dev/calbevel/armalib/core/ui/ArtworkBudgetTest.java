/*
 * Checks the artwork cache budget: the bytes a picture takes, scaling pictures down to fit 640
 * pixels, and how many cached entries go past a byte limit and a count limit.
 */
package dev.calbevel.armalib.core.ui;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ArtworkBudgetTest {
    static final long MIB = 1024 * 1024;

    @Test
    void sizesAndEvictsTheArtworkCache() {
        // 640 × 640 pixels at 4 bytes each is 1,638,400.
        assertEquals(1_638_400L, ArtworkBudget.bytes(640, 640));
        // 50,000 × 50,000 × 4 is 10^10, past the int range, so the product must be worked out as a
        // long.
        assertEquals(4L * 50_000 * 50_000, ArtworkBudget.bytes(50_000, 50_000));
        assertArrayEquals(new int[] {640, 360}, ArtworkBudget.fit(1280, 720));
        // Scaling 6400 × 1 down by ten would leave a height of 0.1, and the expected height is 1,
        // not 0.
        assertArrayEquals(new int[] {640, 1}, ArtworkBudget.fit(6400, 1));
        assertArrayEquals(new int[] {300, 200}, ArtworkBudget.fit(300, 200));

        assertEquals(1, ArtworkBudget.overflow(new long[] {50 * MIB, 40 * MIB, 30 * MIB}, ArtworkBudget.MAX_BYTES, 256));
        // With a count limit of 2, four one-byte entries give 2, which is how many go past the
        // limit.
        assertEquals(2, ArtworkBudget.overflow(new long[] {1, 1, 1, 1}, ArtworkBudget.MAX_BYTES, 2));
        assertEquals(1, ArtworkBudget.overflow(new long[] {200 * MIB, 200 * MIB}, ArtworkBudget.MAX_BYTES, 256),
                "the newest is kept even alone over budget");
    }
}
