package dev.calbevel.armalib.core.config;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;

/**
 * An option that is a whole number within a stated range. Fractional numbers are refused rather than rounded.
 */
public final class IntSetting extends Setting<Integer> {

    private final int min;
    private final int max;

    IntSetting(List<String> path, int defaultValue, int min, int max, List<String> comment) {
        super(path, defaultValue, comment);
        if (min > max) {
            throw new IllegalArgumentException(String.join(".", path) + ": min " + min + " is above max " + max);
        }
        this.min = min;
        this.max = max;
        checkDefault();
    }

    /** The smallest value this option may take, inclusive. */
    public int min() {
        return min;
    }

    /** The largest value this option may take, inclusive. */
    public int max() {
        return max;
    }

    @Override
    public String problem(Integer value) {
        return value < min || value > max ? "out of range" : null;
    }

    @Override
    public String expected() {
        if (min == Integer.MIN_VALUE && max == Integer.MAX_VALUE) {
            return "a whole number";
        }
        if (max == Integer.MAX_VALUE) {
            return "a whole number of at least " + min;
        }
        if (min == Integer.MIN_VALUE) {
            return "a whole number of at most " + max;
        }
        return "a whole number from " + min + " to " + max;
    }

    @Override
    protected Integer convert(Object raw) {
        long value;
        if (raw instanceof Byte || raw instanceof Short || raw instanceof Integer || raw instanceof Long) {
            value = ((Number) raw).longValue();
        } else if (raw instanceof BigInteger big && big.bitLength() < 64) {
            value = big.longValue();
        } else if (raw instanceof BigDecimal decimal && decimal.stripTrailingZeros().scale() <= 0) {
            try {
                value = decimal.longValueExact(); // too large for a long is refused rather than wrapped
            } catch (ArithmeticException e) {
                return null;
            }
        } else {
            return null; // a fraction, or text, is not a whole number
        }
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            return null;
        }
        return (int) value;
    }

    @Override
    public Object store(Integer value) {
        return value;
    }
}
