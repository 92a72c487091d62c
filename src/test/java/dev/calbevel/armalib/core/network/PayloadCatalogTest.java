/*
 * Tests the payload catalog: payloads are declared with an id, direction, handler thread, type,
 * codec and handler, looked up by id or type, marked as required by namespace, and no longer take
 * declarations once closed. A client handler can be attached after declaring a TO_CLIENT payload,
 * and unhandledOnClient lists those that still lack one.
 */
package dev.calbevel.armalib.core.network;

import dev.calbevel.armalib.core.network.PayloadCatalog.Entry;
import org.junit.jupiter.api.Test;

import java.util.List;

import static dev.calbevel.armalib.core.network.PayloadDirection.TO_CLIENT;
import static dev.calbevel.armalib.core.network.PayloadDirection.TO_SERVER;
import static org.junit.jupiter.api.Assertions.*;

class PayloadCatalogTest {

    final PayloadCatalog catalog = new PayloadCatalog();

    @Test
    void catalogsPayloadsAndTheirHandlers() {
        Entry ping = this.catalog.declare("mymod:ping", TO_SERVER, HandlerThread.MAIN, String.class, "codec", "onServer");
        Entry sync = this.catalog.declare("sync", TO_CLIENT, HandlerThread.NETWORK, Integer.class, "codec", null);
        // Requiring the mymod namespace makes ping required. sync has no namespace, so it does not
        // match.
        this.catalog.requireNamespace("mymod");
        // sync goes to the client and was declared with a null handler, so it is listed until a
        // handler is attached.
        assertEquals(List.of("sync"), this.catalog.unhandledOnClient());

        this.catalog.attachClientHandler("sync", "onClient");
        assertEquals("onClient", sync.handler());
        assertEquals(List.of(), this.catalog.unhandledOnClient());
        assertSame(ping, this.catalog.require("mymod:ping", TO_SERVER));
        assertSame(ping, this.catalog.find("mymod:ping"));
        assertSame(sync, this.catalog.findByType(Integer.class));
        assertSame(sync, this.catalog.requireByType(Integer.class, TO_CLIENT));
        assertTrue(this.catalog.isRequired(ping));
        assertFalse(this.catalog.isRequired(sync));
        assertEquals(List.of(ping), this.catalog.required());
        assertEquals(List.of(ping, sync), this.catalog.entries());

        this.catalog.close("common setup");
        assertFalse(this.catalog.isOpen());
        IllegalStateException late = assertThrows(IllegalStateException.class,
                () -> this.catalog.declare("late", TO_CLIENT, HandlerThread.MAIN, Long.class, "codec", null));
        // The message names what was declared and where registration closed. requireNamespace is
        // refused after closing as well.
        assertTrue(late.getMessage().startsWith("declaring payload late came too late: payload registration closed"
                + " at common setup."), late.getMessage());
        assertThrows(IllegalStateException.class, () -> this.catalog.requireNamespace("other"));
    }

    @Test
    void declarationsAreCheckedAgainstTheirDirection() {
        // A TO_SERVER payload needs a handler at declaration, while a TO_CLIENT one must not have
        // one.
        assertThrows(IllegalArgumentException.class,
                () -> this.catalog.declare("a", TO_SERVER, HandlerThread.MAIN, String.class, "codec", null));
        assertThrows(IllegalArgumentException.class,
                () -> this.catalog.declare("b", TO_CLIENT, HandlerThread.MAIN, String.class, "codec", "handler"));
        this.catalog.declare("c", TO_SERVER, HandlerThread.MAIN, String.class, "codec", "handler");
        // A second declaration of id c is refused even with another type, and the catalog keeps
        // only the first.
        assertThrows(IllegalArgumentException.class,
                () -> this.catalog.declare("c", TO_SERVER, HandlerThread.MAIN, Long.class, "codec", "handler"));
        assertEquals(1, this.catalog.entries().size());

        // A client handler cannot be attached to a TO_SERVER payload, and attaching to an unknown
        // id is a state error.
        assertThrows(IllegalArgumentException.class, () -> this.catalog.attachClientHandler("c", "handler"));
        assertThrows(IllegalStateException.class, () -> this.catalog.attachClientHandler("unknown", "handler"));
        this.catalog.declare("d", TO_CLIENT, HandlerThread.MAIN, Long.class, "codec", null);
        this.catalog.attachClientHandler("d", "handler");
        // A handler can be attached only once.
        assertThrows(IllegalStateException.class, () -> this.catalog.attachClientHandler("d", "again"));
    }

    @Test
    void lookupsFailLoudlyForForgottenOrMisusedPayloads() {
        Entry sync = this.catalog.declare("sync", TO_CLIENT, HandlerThread.MAIN, String.class, "codec", null);
        // A missing id or type is an IllegalStateException, and a known payload asked for in the
        // wrong direction is an IllegalArgumentException.
        assertThrows(IllegalStateException.class, () -> this.catalog.require("missing", TO_CLIENT));
        assertThrows(IllegalArgumentException.class, () -> this.catalog.require("sync", TO_SERVER));
        assertThrows(IllegalStateException.class, () -> this.catalog.requireByType(Long.class, TO_CLIENT));
        assertThrows(IllegalArgumentException.class, () -> this.catalog.requireByType(String.class, TO_SERVER));
        assertNull(this.catalog.findByType(Long.class));

        this.catalog.requireNamespace("minecraft");
        assertTrue(this.catalog.isRequired(sync), "an id without a namespace counts as minecraft");
    }
}
