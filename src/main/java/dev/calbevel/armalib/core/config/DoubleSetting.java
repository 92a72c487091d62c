/*
 * Describes a bounded floating-point setting: convert widens any Number to double, problem rejects
 * NaN, infinities and values outside min to max, and format prints whole values without a decimal
 * point.
 */
package dev.calbevel.armalib.core.config;

import java.util.List;

/** A floating-point number limited to {@code [min, max]}. */
public final class DoubleSetting extends Setting<Double> {

    private final double min;
    private final double max;

    DoubleSetting(List<String> path, double defaultValue, double min, double max, List<String> comment) {
        super(path, defaultValue, comment);
        // The negated form also fails when either bound is NaN, because every comparison with NaN
        // is false.
        if (!(min <= max)) {
            throw new IllegalArgumentException(String.join(".", path) + ": min " + min + " is not below max " + max);
        }
        this.min = min;
        this.max = max;
        checkDefault();
    }

    /** The lowest accepted value. */
    public double min() {
        return min;
    }

    /** The highest accepted value. */
    public double max() {
        return max;
    }

    @Override
    public String problem(Double value) {
        if (value.isNaN() || value.isInfinite()) {
            return "not a finite number";
        }
        return value < min || value > max ? "out of range" : null;
    }

    @Override
    public String expected() {
        return "a number from " + format(min) + " to " + format(max);
    }

    @Override
    protected Double convert(Object raw) {
        return raw instanceof Number n ? n.doubleValue() : null;
    }

    @Override
    public Object store(Double value) {
        return value;
    }

    @Override
    public String format(Double value) {
        double v = value;
        // A whole value under 1e15 in magnitude prints through long, so 3.0 gives "3" and 2.5
        // gives "2.5", while 1e16 keeps the String.valueOf form "1.0E16".
        return v == Math.rint(v) && Math.abs(v) < 1e15 ? String.valueOf((long) v) : String.valueOf(v);
    }
}
