/*
 * Checks the screen colour theme: a builder that starts from the defaults, a check that a colour
 * carries an alpha byte, and helpers that set alpha and blend colours.
 */
package dev.calbevel.armalib.core.ui;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ThemeTest {

    @Test
    void definesAndMixesScreenColours() {
        Theme theme = Theme.builder().accent(0xFF112233).build();
        assertEquals(0xFF112233, theme.accent());
        assertEquals(Theme.DEFAULT.panel(), theme.panel());
        assertEquals(theme, theme.toBuilder().build());

        IllegalArgumentException noAlpha = assertThrows(IllegalArgumentException.class,
                () -> Theme.DEFAULT.toBuilder().text(0x123456).build());
        assertTrue(noAlpha.getMessage().startsWith("text is 0x123456, which has no alpha byte"));
        assertTrue(noAlpha.getMessage().endsWith("write 0xFF123456 for opaque"));
        // A colour with alpha 0x01 already passes and comes back unchanged.
        assertEquals(0x01000000, Theme.requireAlpha("x", 0x01000000));

        assertEquals(0x80123456, Theme.withAlpha(0xFF123456, 0x80));
        // An alpha of 300 is held at 0xFF.
        assertEquals(0xFF123456, Theme.withAlpha(0x00123456, 300));
        // Halfway between transparent black and opaque white, each channel, alpha included, is
        // 127.5, which gives 0x80.
        assertEquals(0x80808080, Theme.blend(0x00000000, 0xFFFFFFFF, 0.5));
        // A factor of 2 is held at 1, giving the second colour unchanged.
        assertEquals(0xFF204060, Theme.blend(0x10000000, 0xFF204060, 2));
    }
}
