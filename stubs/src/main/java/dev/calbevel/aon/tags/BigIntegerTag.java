/*
 * Stands in for the AON library, which no registry serves: only what the config code calls.
 */
package dev.calbevel.aon.tags;

import dev.calbevel.aon.Tag;

import java.math.BigInteger;

/** A whole number of any size. */
public record BigIntegerTag(BigInteger value) implements Tag {

    @Override
    public BigInteger getValue() {
        return this.value;
    }
}
