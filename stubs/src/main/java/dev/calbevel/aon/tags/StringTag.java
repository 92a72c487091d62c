/*
 * Stands in for the AON library, which no registry serves: only what the config code calls.
 */
package dev.calbevel.aon.tags;

import dev.calbevel.aon.Tag;

/** A text. */
public record StringTag(String value) implements Tag {

    @Override
    public String getValue() {
        return this.value;
    }
}
