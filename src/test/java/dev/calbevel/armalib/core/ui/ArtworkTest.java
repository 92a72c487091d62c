/*
 * Checks how artwork is placed in a frame and how dark bars around a picture are found. The helper
 * draws a 100 by 100 grey picture with bars of a chosen depth on each side. Expected bounds read
 * x, y, width, height.
 */
package dev.calbevel.armalib.core.ui;

import dev.calbevel.armalib.core.ui.Artwork.Bounds;
import dev.calbevel.armalib.core.ui.Artwork.Box;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ArtworkTest {

    /** A grey 100 by 100 picture with black bars of the given depths. */
    static int[] picture(int top, int bottom, int left, int right) {
        int[] argb = new int[100 * 100];
        Arrays.fill(argb, 0xFF808080);
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 100; x++) {
                if (y < top || y >= 100 - bottom || x < left || x >= 100 - right) {
                    // The bars are dark grey rather than pure black, and the tests still expect
                    // them to be trimmed.
                    argb[y * 100 + x] = 0xFF101010;
                }
            }
        }
        return argb;
    }

    @Test
    void placesArtworkInAFrameAndFindsThePictureInsideBlackBars() {
        // A 200 × 100 picture in a 100 × 100 frame at (10, 20) halves to 100 × 50 and is centred
        // vertically: y = 20 + (100 − 50) / 2 = 45.
        assertEquals(new Box(10, 45, 100, 50), Artwork.fit(200, 100, 10, 20, 100, 100));
        // A 100 × 200 picture halves to 50 × 100 and is centred horizontally: x = 10 + (100 − 50)
        // / 2 = 35.
        assertEquals(new Box(35, 20, 50, 100), Artwork.fit(100, 200, 10, 20, 100, 100));
        assertEquals(new Bounds(0, 10, 100, 80), Artwork.contentBounds(picture(10, 10, 0, 0), 100, 100));
        assertEquals(new Bounds(20, 0, 60, 100), Artwork.contentBounds(picture(0, 0, 20, 20), 100, 100));
    }

    @Test
    void barsOnOneSideOrPastAQuarterAreNotTrimmedAsBars() {
        // A bar on only one side is left in the picture.
        assertEquals(new Bounds(0, 0, 100, 100), Artwork.contentBounds(picture(10, 0, 0, 0), 100, 100));
        // Bars 40 deep would leave 20 rows, but the expected result trims only 25 from each side,
        // so trimming stops at a quarter of the height.
        assertEquals(new Bounds(0, 25, 100, 50), Artwork.contentBounds(picture(40, 40, 0, 0), 100, 100));
        // Side bars of 11 and 12 columns are each trimmed at their own depth, leaving 100 − 11 −
        // 12 = 77.
        assertEquals(new Bounds(11, 0, 77, 100), Artwork.contentBounds(picture(0, 0, 11, 12), 100, 100));
    }
}
