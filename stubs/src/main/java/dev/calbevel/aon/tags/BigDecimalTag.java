/*
 * Stands in for the AON library, which no registry serves: only what the config code calls.
 */
package dev.calbevel.aon.tags;

import dev.calbevel.aon.Tag;

import java.math.BigDecimal;

/** A decimal of any size and precision. */
public record BigDecimalTag(BigDecimal value) implements Tag {

    @Override
    public BigDecimal getValue() {
        return this.value;
    }
}
