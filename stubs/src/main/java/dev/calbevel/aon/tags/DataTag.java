/*
 * Stands in for the AON library, which no registry serves: only what the config code calls.
 */
package dev.calbevel.aon.tags;

import dev.calbevel.aon.Tag;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** A compound: named tags in the order they were set. */
public final class DataTag implements Tag {

    private final Map<String, Tag> entries = new LinkedHashMap<>();

    /** Sets {@code key} to {@code tag}, replacing any earlier tag under it. */
    public void set(String key, Tag tag) {
        this.entries.put(key, tag);
    }

    /** The entries in insertion order. */
    public Set<Map.Entry<String, Tag>> entrySet() {
        return Collections.unmodifiableMap(this.entries).entrySet();
    }

    @Override
    public Map<String, Tag> getValue() {
        return Collections.unmodifiableMap(this.entries);
    }
}
