/*
 * Pure static arithmetic for the artwork texture cache. fit shrinks an image to its stored size,
 * bytes prices a texture, and overflow works out how many of the oldest entries to evict, given
 * each entry's cost and the caps passed in.
 */
package dev.calbevel.armalib.core.ui;

/** The cap-and-evict policy of the artwork texture cache. */
public final class ArtworkBudget {

    public static final int MAX_EDGE = 640;
    public static final long MAX_BYTES = 96L * 1024 * 1024;
    public static final int MAX_ENTRIES = 256;

    private ArtworkBudget() {}

    /** Cost of an RGBA texture, four bytes a pixel. */
    public static long bytes(int width, int height) {
        // The width is widened to long before multiplying, so large sizes cannot overflow int; a
        // 640 by 640 texture costs 1,638,400 bytes.
        return (long) width * height * 4L;
    }

    /** The size to store at: fit within {@link #MAX_EDGE}, aspect kept, never below one pixel. */
    public static int[] fit(int width, int height) {
        int longEdge = Math.max(width, height);
        if (longEdge <= MAX_EDGE) {
            return new int[] {width, height};
        }
        // For example, 1280 by 720 gives a scale of 0.5 and 640 by 360, while 6400 by 1 rounds its
        // short side to 0, which is raised to 1.
        double scale = MAX_EDGE / (double) longEdge;
        return new int[] {
            Math.max(1, (int) Math.round(width * scale)),
            Math.max(1, (int) Math.round(height * scale))
        };
    }

    /**
     * How many of the oldest entries to drop to land inside either budget. The newest entry is kept even
     * when alone over budget.
     */
    public static int overflow(long[] bytesOldestFirst, long budgetBytes, int budgetEntries) {
        long total = 0;
        for (long b : bytesOldestFirst) {
            total += b;
        }
        int dropped = 0;
        int remaining = bytesOldestFirst.length;
        // Drops from index 0 until both caps hold. With costs of 50, 40 and 30 MiB under a 96 MiB
        // cap, one entry is dropped, leaving 70.
        while (remaining > 1 && (total > budgetBytes || remaining > budgetEntries)) {
            total -= bytesOldestFirst[dropped++];
            remaining--;
        }
        return dropped;
    }
}
