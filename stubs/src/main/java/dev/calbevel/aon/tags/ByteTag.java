/*
 * Stands in for the AON library, which no registry serves: only what the config code calls.
 */
package dev.calbevel.aon.tags;

import dev.calbevel.aon.Tag;

/** A whole number of one byte. */
public record ByteTag(byte value) implements Tag {

    @Override
    public Byte getValue() {
        return this.value;
    }
}
