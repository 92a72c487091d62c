/*
 * Stands in for the AON library, which no registry serves: only what the config code calls.
 */
package dev.calbevel.aon.tags;

import dev.calbevel.aon.Tag;

/** A switch, true or false. */
public record BooleanTag(boolean value) implements Tag {

    @Override
    public Boolean getValue() {
        return this.value;
    }
}
