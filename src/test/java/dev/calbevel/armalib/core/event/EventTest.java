/*
 * Tests that an event runs each of its listeners in order, even when one throws. The first
 * exception is rethrown with any later one added as suppressed, and unregister reports whether the
 * listener was there.
 */
package dev.calbevel.armalib.core.event;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class EventTest {

    @Test
    void runsEveryListenerInOrderEvenWhenOneFails() {
        Event<Runnable> tick = Event.create("tick");
        List<String> ran = new ArrayList<>();
        Runnable first = () -> {
            ran.add("first");
            throw new IllegalStateException("first");
        };
        Runnable second = () -> ran.add("second");
        Runnable third = () -> {
            ran.add("third");
            throw new IllegalArgumentException("third");
        };
        tick.register(first);
        tick.register(second);
        tick.register(third);

        // The first listener's exception is the one thrown, the third's is attached as suppressed,
        // and the second still ran between them.
        IllegalStateException thrown = assertThrows(IllegalStateException.class, () -> tick.invoke(Runnable::run));
        assertEquals(List.of("first", "second", "third"), ran);
        assertEquals("third", thrown.getSuppressed()[0].getMessage());

        // A second unregister of the same listener finds nothing and returns false.
        assertTrue(tick.unregister(first));
        assertFalse(tick.unregister(first));
        tick.unregister(third);
        ran.clear();
        tick.invoke(Runnable::run);
        assertEquals(List.of("second"), ran);
    }
}
