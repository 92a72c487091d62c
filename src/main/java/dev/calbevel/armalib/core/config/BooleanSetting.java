/*
 * Describes an on/off setting: convert accepts only a raw Boolean, problem passes every Boolean,
 * and store returns the value unchanged for AonTrees to wrap in a BooleanTag.
 */
package dev.calbevel.armalib.core.config;

import java.util.List;

/** A switch: the file calls these {@code true} and {@code false}. */
public final class BooleanSetting extends Setting<Boolean> {

    BooleanSetting(List<String> path, boolean defaultValue, List<String> comment) {
        super(path, defaultValue, comment);
        checkDefault();
    }

    @Override
    public String problem(Boolean value) {
        return null;
    }

    @Override
    public String expected() {
        return "true or false";
    }

    @Override
    protected Boolean convert(Object raw) {
        // Any other raw type, such as the string "true", gives null.
        return raw instanceof Boolean b ? b : null;
    }

    @Override
    public Object store(Boolean value) {
        return value;
    }
}
