package dev.calbevel.armalib.core.ui;

/** Time-based back-and-forth scroll for text wider than its container. */
public final class TextMarquee {
    public static final double SPEED = 30.0;
    public static final double HOLD_SECONDS = 2.0;

    private TextMarquee() {}

    /** Scroll progress from 0 (start) to 1 (end), pausing at each end. */
    public static double position(int overflowPixels, double seconds) {
        if (overflowPixels <= 0 || !(seconds > 0.0)) {
            return 0.0;
        }
        double travel = overflowPixels / SPEED;
        double period = 2 * (HOLD_SECONDS + travel);
        double t = seconds % period;
        // Piecewise: hold at 0, travel out, hold at 1, travel back — seamless
        // on every boundary between pieces.
        if (t < HOLD_SECONDS) {
            return 0.0;
        }
        t -= HOLD_SECONDS;
        if (t < travel) {
            return ease(t / travel);
        }
        t -= travel;
        if (t < HOLD_SECONDS) {
            return 1.0;
        }
        return 1.0 - ease((t - HOLD_SECONDS) / travel);
    }

    /** The scroll offset in pixels from the start position. */
    public static int offset(int overflowPixels, double seconds) {
        return (int) Math.round(overflowPixels * position(overflowPixels, seconds));
    }

    /** Eased travel: slow off the pause, slow into it. */
    private static double ease(double f) {
        return f * f * (3 - 2 * f);
    }
}
