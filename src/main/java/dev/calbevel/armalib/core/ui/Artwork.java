package dev.calbevel.armalib.core.ui;

/**
 * Screen-space math for artwork: where to place an image in a frame, and how to find the black
 * border around its content.
 *
 * <p>Platform-free, so both loaders share one decision.
 */
public final class Artwork {

    private Artwork() {}

    /** A placement as top-left screen coordinates and a size. */
    public record Box(double x, double y, double width, double height) {}

    /** The content bounds as top-left pixel coordinates and a size. */
    public record Bounds(int x, int y, int width, int height) {}

    /**
     * The largest box of the content's aspect ratio that fits the frame, centred in it.
     *
     * <p>Content wider than the frame fits to width and letterboxes; taller fits to height and
     * pillarboxes.
     */
    public static Box fit(double contentWidth, double contentHeight, double x, double y,
                                double frameWidth, double frameHeight) {
        double aspect = contentWidth / Math.max(1e-9, contentHeight);
        double width = frameWidth;
        double height = width / aspect;
        if (height > frameHeight) {
            height = frameHeight;
            width = height * aspect;
        }
        return new Box(x + (frameWidth - width) / 2, y + (frameHeight - height) / 2, width, height);
    }

    /** At or below this brightness a pixel reads as black, past compression and dither noise. */
    public static final int BAR_LEVEL = 24;

    /**
     * The bounding box of the picture drawn over a black surround, or the whole frame when it is
     * not.
     *
     * <p>Dark rows and columns are trimmed from each edge, at most a quarter per side, and a trim
     * is kept only when opposite edges lose about the same amount (within a small slack);
     * otherwise that axis is left whole.
     */
    public static Bounds contentBounds(int[] argb, int width, int height) {
        if (argb.length < width * height) {
            throw new IllegalArgumentException("fewer pixels than " + width + "x" + height);
        }
        // Greedy from each edge inward, capped at a quarter: an interrupted run stops there
        // instead of finding a second black region further in.
        int top = 0;
        int bottom = height;
        while (top < height / 4 && darkRow(argb, width, top)) {
            top++;
        }
        while (height - bottom < height / 4 && darkRow(argb, width, bottom - 1)) {
            bottom--;
        }
        if (Math.abs(top - (height - bottom)) > Math.max(2, height / 50)) {
            top = 0;
            bottom = height;
        }
        int left = 0;
        int right = width;
        while (left < width / 4 && darkColumn(argb, width, left, top, bottom)) {
            left++;
        }
        while (width - right < width / 4 && darkColumn(argb, width, right - 1, top, bottom)) {
            right--;
        }
        if (Math.abs(left - (width - right)) > Math.max(2, width / 50)) {
            left = 0;
            right = width;
        }
        return new Bounds(left, top, right - left, bottom - top);
    }

    /** True when at most 1% of the row is brighter than a bar. */
    private static boolean darkRow(int[] argb, int width, int y) {
        int allowed = width / 100;
        int bright = 0;
        for (int x = 0; x < width; x++) {
            if (brightest(argb[y * width + x]) > BAR_LEVEL && ++bright > allowed) {
                return false;
            }
        }
        return true;
    }

    /** True when at most 1% of the column within the given rows is brighter than a bar. */
    private static boolean darkColumn(int[] argb, int width, int x, int top, int bottom) {
        int allowed = (bottom - top) / 100;
        int bright = 0;
        for (int y = top; y < bottom; y++) {
            if (brightest(argb[y * width + x]) > BAR_LEVEL && ++bright > allowed) {
                return false;
            }
        }
        return true;
    }

    private static int brightest(int argb) {
        return Math.max(argb >> 16 & 0xFF, Math.max(argb >> 8 & 0xFF, argb & 0xFF));
    }
}
