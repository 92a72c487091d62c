/*
 * Stands in for the AON library, which no registry serves: only what the config code calls.
 */
package dev.calbevel.aon.tags;

import dev.calbevel.aon.Tag;

/** A single-precision decimal. */
public record FloatTag(float value) implements Tag {

    @Override
    public Float getValue() {
        return this.value;
    }
}
