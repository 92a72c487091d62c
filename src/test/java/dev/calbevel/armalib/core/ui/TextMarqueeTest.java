/*
 * Checks the back-and-forth scroll of text that overflows by a pixel width: position gives the
 * fraction scrolled at a time in seconds, and offset gives the pixels.
 */
package dev.calbevel.armalib.core.ui;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TextMarqueeTest {

    @Test
    void scrollsTextBackAndForthWithPausesAtEachEnd() {
        // 60 pixels take 2 s at 30 px/s, so one period is hold 2, out 2, hold 2, back 2.
        assertEquals(0.0, TextMarquee.position(60, 1));
        // At 2.5 s the move is a quarter done, and 0.15625 matches the smoothstep 3t² − 2t³ at t =
        // 0.25, so the motion eases in rather than running at a constant speed.
        assertEquals(0.15625, TextMarquee.position(60, 2.5));
        assertEquals(0.5, TextMarquee.position(60, 3));
        assertEquals(1.0, TextMarquee.position(60, 5));
        assertEquals(0.5, TextMarquee.position(60, 7));
        assertEquals(0.0, TextMarquee.position(60, 8));
        // Halfway through the move, half of 60 pixels is 30.
        assertEquals(30, TextMarquee.offset(60, 3));
        // No overflow and a NaN time both give an offset of 0.
        assertEquals(0, TextMarquee.offset(0, 3));
        assertEquals(0, TextMarquee.offset(60, Double.NaN));
    }
}
