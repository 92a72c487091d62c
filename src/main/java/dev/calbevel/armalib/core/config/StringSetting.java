package dev.calbevel.armalib.core.config;

import java.util.List;

/**
 * An option that is a text. {@link #allowed() Allowed} values make it a choice between texts, and
 * {@link #maxLength()} bounds its length.
 */
public final class StringSetting extends Setting<String> {

    private final List<String> allowed;
    private final int maxLength;

    StringSetting(List<String> path, String defaultValue, List<String> allowed, int maxLength, List<String> comment) {
        super(path, defaultValue, comment);
        this.allowed = List.copyOf(allowed);
        if (maxLength < 0) {
            throw new IllegalArgumentException("maxLength " + maxLength);
        }
        this.maxLength = maxLength;
        checkDefault();
    }

    /** The values this option may take, or empty when any text up to {@link #maxLength()} is acceptable. */
    public List<String> allowed() {
        return allowed;
    }

    /** The longest this option's text may be, in characters. */
    public int maxLength() {
        return maxLength;
    }

    @Override
    public String problem(String value) {
        if (value.length() > maxLength) {
            return "longer than " + maxLength + " characters";
        }
        if (!allowed.isEmpty() && !allowed.contains(value)) {
            return "not one of the allowed values";
        }
        return null;
    }

    @Override
    public String expected() {
        if (!allowed.isEmpty()) {
            return "one of " + allowed.stream().map(v -> "\"" + v + "\"").toList();
        }
        return maxLength == Integer.MAX_VALUE ? "text" : "text of at most " + maxLength + " characters";
    }

    @Override
    protected String convert(Object raw) {
        return raw instanceof String s ? s : null;
    }

    @Override
    public Object store(String value) {
        return value;
    }
}
