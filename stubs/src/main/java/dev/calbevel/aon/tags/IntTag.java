/*
 * Stands in for the AON library, which no registry serves: only what the config code calls.
 */
package dev.calbevel.aon.tags;

import dev.calbevel.aon.Tag;

/** A whole number of four bytes. */
public record IntTag(int value) implements Tag {

    @Override
    public Integer getValue() {
        return this.value;
    }
}
