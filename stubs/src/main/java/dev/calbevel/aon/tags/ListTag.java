/*
 * Stands in for the AON library, which no registry serves: only what the config code calls.
 */
package dev.calbevel.aon.tags;

import dev.calbevel.aon.Tag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** A list of tags, in order. */
public final class ListTag<T extends Tag> implements Tag, Iterable<T> {

    private final List<T> items = new ArrayList<>();

    public void addTag(T tag) {
        this.items.add(tag);
    }

    public int size() {
        return this.items.size();
    }

    @Override
    public Iterator<T> iterator() {
        return getValue().iterator();
    }

    @Override
    public List<T> getValue() {
        return Collections.unmodifiableList(this.items);
    }
}
