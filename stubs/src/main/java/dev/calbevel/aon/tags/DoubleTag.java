/*
 * Stands in for the AON library, which no registry serves: only what the config code calls.
 */
package dev.calbevel.aon.tags;

import dev.calbevel.aon.Tag;

/** A double-precision decimal. */
public record DoubleTag(double value) implements Tag {

    @Override
    public Double getValue() {
        return this.value;
    }
}
