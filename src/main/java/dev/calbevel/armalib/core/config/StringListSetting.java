package dev.calbevel.armalib.core.config;

import java.util.ArrayList;
import java.util.List;

/**
 * An option that is a list of texts, kept in the order they are listed in.
 */
public final class StringListSetting extends Setting<List<String>> {

    private final int maxEntries;

    StringListSetting(List<String> path, List<String> defaultValue, int maxEntries, List<String> comment) {
        super(path, List.copyOf(defaultValue), comment);
        this.maxEntries = maxEntries;
        checkDefault();
    }

    /** How many entries the list may hold. */
    public int maxEntries() {
        return maxEntries;
    }

    @Override
    public String problem(List<String> value) {
        return value.size() > maxEntries ? "more than " + maxEntries + " entries" : null;
    }

    @Override
    public String expected() {
        return maxEntries == Integer.MAX_VALUE ? "a list of text" : "a list of at most " + maxEntries + " texts";
    }

    @Override
    protected List<String> convert(Object raw) {
        if (!(raw instanceof List<?> list)) {
            return null;
        }
        List<String> out = new ArrayList<>(list.size());
        for (Object item : list) {
            if (item instanceof String s) {
                out.add(s);
            } else {
                return null; // one bad entry refuses the list rather than silently dropping it
            }
        }
        return List.copyOf(out);
    }

    @Override
    public Object store(List<String> value) {
        return List.copyOf(value);
    }

    @Override
    public String format(List<String> value) {
        return String.join(", ", value);
    }
}
