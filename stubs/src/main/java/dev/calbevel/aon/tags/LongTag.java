/*
 * Stands in for the AON library, which no registry serves: only what the config code calls.
 */
package dev.calbevel.aon.tags;

import dev.calbevel.aon.Tag;

/** A whole number of eight bytes. */
public record LongTag(long value) implements Tag {

    @Override
    public Long getValue() {
        return this.value;
    }
}
