/*
 * Tests two registration guards: a window that refuses work after it closes, and a slot that can
 * be bound only once and read only after binding.
 */
package dev.calbevel.armalib.core.registry;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class RegistrationGuardsTest {

    @Test
    void refusesLateRegistrationAndBindsOnce() {
        RegistrationWindow window = new RegistrationWindow("wrench registry");
        window.requireOpen("item 'wrench'");
        window.close("RegisterEvent");
        // A second close does nothing, and the message still names RegisterEvent, where the window
        // first closed.
        window.close("later");
        IllegalStateException late = assertThrows(IllegalStateException.class, () -> window.requireOpen("item 'late'"));
        assertTrue(late.getMessage().startsWith("item 'late' came too late: wrench registry closed at RegisterEvent."));

        BindOnce<String> wrench = new BindOnce<>("wrench");
        // Reading before bind throws, and binding a second time throws while the first value is
        // kept.
        IllegalStateException early = assertThrows(IllegalStateException.class, wrench::get);
        assertTrue(early.getMessage().startsWith("wrench is not registered yet."));
        wrench.bind("the wrench");
        assertThrows(IllegalStateException.class, () -> wrench.bind("another"));
        assertEquals("the wrench", wrench.get());
    }
}
