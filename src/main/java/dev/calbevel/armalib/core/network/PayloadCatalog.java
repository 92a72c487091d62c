/*
 * Records payload declarations by id in declaration order, and mirrors them in an immutable map
 * keyed by payload type for lookups that take no lock. declare and requireNamespace both pass
 * through the shared RegistrationWindow's requireOpen check, which close affects.
 * attachClientHandler is not gated by the window, so client handlers for client-bound payloads can
 * be attached afterwards. Lookups by id synchronize on the catalog, while lookups by type read the
 * volatile snapshot. required and unhandledOnClient scan the entries to report which payloads the
 * server must carry and which client payloads still lack a handler.
 */
package dev.calbevel.armalib.core.network;

import dev.calbevel.armalib.core.registry.RegistrationWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Every payload a library sends: its id, direction, handling thread, type,
 * codec and handler. Declarations are only accepted while the registration
 * window is open.
 */
public final class PayloadCatalog {

    /** One payload, whichever way it goes. */
    public static final class Entry {
        private final String id;
        private final PayloadDirection direction;
        private final HandlerThread thread;
        private final Object type;
        private final Object codec;
        /**
         * Volatile because attachClientHandler writes it under the catalog lock, while handler()
         * reads it without one.
         */
        private volatile Object handler;

        private Entry(
                final String id,
                final PayloadDirection direction,
                final HandlerThread thread,
                final Object type,
                final Object codec,
                final Object handler) {
            this.id = id;
            this.direction = direction;
            this.thread = thread;
            this.type = type;
            this.codec = codec;
            this.handler = handler;
        }

        public String id() {
            return id;
        }

        public PayloadDirection direction() {
            return direction;
        }

        public HandlerThread thread() {
            return thread;
        }

        public Object type() {
            return type;
        }

        public Object codec() {
            return codec;
        }

        /** Null while a client payload waits for its client handler. */
        public Object handler() {
            return handler;
        }

        @Override
        public String toString() {
            return id + " (" + direction + ", " + thread + ")";
        }
    }

    /**
     * LinkedHashMap keeps declaration order, which entries(), required() and unhandledOnClient()
     * report in; it is read and written only inside synchronized methods.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    /**
     * {@link #entries} by the payload type itself. Written only while
     * declaring, read without a lock: a copied map behind a volatile.
     */
    private volatile Map<Object, Entry> byType = Map.of();

    /** Namespaces this side requires the server to carry. */
    private final Set<String> requiredNamespaces = new LinkedHashSet<>();

    /** The one window that gates declarations and namespace requirements. */
    private final RegistrationWindow window = new RegistrationWindow("payload registration");

    /**
     * Declares a payload. A server-bound payload needs its server handler
     * here; a client-bound one gets its handler later on the client.
     */
    public synchronized Entry declare(
            final String id,
            final PayloadDirection direction,
            final HandlerThread thread,
            final Object type,
            final Object codec,
            final Object serverHandler) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(direction, "direction");
        Objects.requireNonNull(thread, "thread: every payload says which thread handles it");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(codec, "codec");
        // The window check comes after the null checks, so a null argument fails with
        // NullPointerException whatever the window's state.
        window.requireOpen("declaring payload " + id);
        // Ids are unique: a repeat is rejected before anything is stored, so the first declaration
        // stays intact.
        if (entries.containsKey(id)) {
            throw new IllegalArgumentException("payload " + id + " is already declared");
        }
        // The direction decides who supplies the handler: TO_SERVER requires one now and TO_CLIENT
        // forbids one, so a client-bound entry always starts with a null handler.
        if (direction == PayloadDirection.TO_SERVER && serverHandler == null) {
            throw new IllegalArgumentException(
                    "payload " + id + " goes to the server and needs its server handler");
        }
        if (direction == PayloadDirection.TO_CLIENT && serverHandler != null) {
            throw new IllegalArgumentException(
                    "payload " + id + " goes to clients; attach its handler on the client");
        }
        final Entry entry = new Entry(id, direction, thread, type, codec, serverHandler);
        this.entries.put(id, entry);
        // Copy-on-write: a fresh map is built, frozen with Map.copyOf and published through the
        // volatile field, so readers without a lock see either the whole old map or the whole new
        // one. Two ids with an equal type leave byType pointing at the later entry, while both
        // stay in entries.
        final Map<Object, Entry> next = new HashMap<>(this.byType);
        next.put(type, entry);
        this.byType = Map.copyOf(next);
        return entry;
    }

    /**
     * Attaches a client-bound payload's handler. The payload must already be
     * declared, and may have only one client handler.
     */
    public synchronized void attachClientHandler(final String id, final Object handler) {
        Objects.requireNonNull(handler, "handler");
        // Missing ids and wrong directions fail with different exception types, which separates a
        // forgotten declaration from a misuse.
        final Entry entry = this.entries.get(id);
        if (entry == null) {
            throw new IllegalStateException(
                    "payload "
                            + id
                            + " has a client handler but was never declared. Declare it in "
                            + "common code first, so a dedicated server has its codec too.");
        }
        if (entry.direction != PayloadDirection.TO_CLIENT) {
            throw new IllegalArgumentException(
                    "payload " + id + " goes to the server; it cannot have a client handler");
        }
        if (entry.handler != null) {
            throw new IllegalStateException("payload " + id + " already has a client handler");
        }
        // The volatile write makes the handler visible to readers of handler() that hold no lock.
        entry.handler = handler;
    }

    /** The declared payload, or a loud failure naming one that was forgotten. */
    public synchronized Entry require(final String id, final PayloadDirection direction) {
        // A missing id throws IllegalStateException and a direction mismatch throws
        // IllegalArgumentException, so callers can tell a forgotten declaration from the wrong use
        // of one.
        final Entry entry = this.entries.get(id);
        if (entry == null) {
            throw new IllegalStateException("payload " + id + " was never declared");
        }
        if (entry.direction != direction) {
            throw new IllegalArgumentException(
                    "payload " + id + " is declared " + entry.direction + ", not " + direction);
        }
        return entry;
    }

    /** The declared payload of exactly this type, or null. */
    public Entry findByType(final Object type) {
        // Not synchronized: it reads whatever snapshot is current, so a declare racing this call
        // may or may not be seen. Matching uses the type's equals and hashCode.
        return this.byType.get(type);
    }

    /** {@link #findByType}, but a payload that was never declared is loud. */
    public Entry requireByType(final Object type, final PayloadDirection direction) {
        // The same two checks as require, but run against the snapshot without the catalog lock.
        final Entry entry = this.byType.get(type);
        if (entry == null) {
            throw new IllegalStateException("payload " + type + " was never declared");
        }
        if (entry.direction != direction) {
            throw new IllegalArgumentException(
                    "payload " + entry.id + " is declared " + entry.direction + ", not " + direction);
        }
        return entry;
    }

    /** Records a namespace whose payloads the server must carry. */
    public synchronized void requireNamespace(final String namespace) {
        Objects.requireNonNull(namespace, "namespace");
        this.window.requireOpen("requiring the channels of " + namespace);
        this.requiredNamespaces.add(namespace);
    }

    /**
     * Whether a payload rides a namespace this catalog declared a requirement
     * on. An id without a namespace counts as {@code minecraft}.
     */
    public synchronized boolean isRequired(final Entry entry) {
        // The namespace is everything before the first colon; for example, id foo:bar checks foo,
        // while id bar checks minecraft.
        final int colon = entry.id.indexOf(':');
        return this.requiredNamespaces.contains(colon < 0 ? "minecraft" : entry.id.substring(0, colon));
    }

    /** The declared payloads this library requires the server to carry. */
    public synchronized List<Entry> required() {
        final List<Entry> out = new ArrayList<>();
        // isRequired is also synchronized on this catalog; intrinsic locks are reentrant, so
        // calling it here does not block.
        for (final Entry entry : this.entries.values()) {
            if (isRequired(entry)) {
                out.add(entry);
            }
        }
        return out;
    }

    public synchronized Entry find(final String id) {
        return this.entries.get(id);
    }

    public synchronized List<Entry> entries() {
        // Returns an immutable copy, so callers can iterate while other threads keep declaring.
        return List.copyOf(this.entries.values());
    }

    /** Ids of the client payloads with no handler attached yet. */
    public synchronized List<String> unhandledOnClient() {
        final List<String> ids = new ArrayList<>();
        for (final Entry entry : this.entries.values()) {
            // Server-bound entries are skipped, since declare never stores one without a handler.
            if (entry.direction == PayloadDirection.TO_CLIENT && entry.handler == null) {
                ids.add(entry.id);
            }
        }
        return ids;
    }

    public void close(final String reason) {
        this.window.close(reason);
    }

    public boolean isOpen() {
        return this.window.isOpen();
    }
}
