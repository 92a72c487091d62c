/*
 * Stands in for the AON library, which no registry serves: only what the config code calls.
 */
package dev.calbevel.aon.tags;

import dev.calbevel.aon.Tag;

/** A whole number of two bytes. */
public record ShortTag(short value) implements Tag {

    @Override
    public Short getValue() {
        return this.value;
    }
}
