package dev.calbevel.armalib.core.config;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * An option that is one of a fixed set of named choices, defined as values of {@link Enum}. The file stores each
 * choice under the lowercase form of its name, and saved values are matched to it without regard to case.
 */
public final class EnumSetting<E extends Enum<E>> extends Setting<E> {

    private final Class<E> type;
    private final List<E> values;

    EnumSetting(List<String> path, E defaultValue, List<String> comment) {
        super(path, defaultValue, comment);
        this.type = defaultValue.getDeclaringClass();
        this.values = List.of(type.getEnumConstants());
        checkDefault();
    }

    /** The enum the values come from. */
    public Class<E> type() {
        return type;
    }

    /** The choices an option may take, in the order the enum declares them. */
    public List<E> values() {
        return values;
    }

    @Override
    public String problem(E value) {
        return null;
    }

    @Override
    public String expected() {
        return "one of " + values.stream().map(v -> "\"" + name(v) + "\"").toList();
    }

    @Override
    protected E convert(Object raw) {
        if (!(raw instanceof String text)) {
            return null;
        }
        return Arrays.stream(type.getEnumConstants())
            .filter(v -> name(v).equalsIgnoreCase(text))
            .findFirst()
            .orElse(null);
    }

    @Override
    public Object store(E value) {
        return name(value);
    }

    @Override
    public String format(E value) {
        return name(value);
    }

    private static String name(Enum<?> value) {
        return value.name().toLowerCase(Locale.ROOT);
    }
}
