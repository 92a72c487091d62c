/*
 * Holds one typed configuration value, with its default, its display metadata and its validation
 * rules. Subclasses supply `convert`, `problem`, `expected` and `store`, and `parse` chains them:
 * the raw node is converted to the type, checked against the rules, then accepted or refused with
 * a reason. There are two value slots. `local` is set by `set`, `reset` and `setLocalFrom`.
 * `remote` is filled from the host and, while non-null, overrides `local` in `get`. The
 * builder-style methods return `this`, so declarations chain. Aliases must be declared before
 * `spec` is assigned.
 */
package dev.calbevel.armalib.core.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * A single typed setting: a path, a default, a value, and the rules that decide what may be
 * stored.
 */
public abstract sealed class Setting<T> permits BooleanSetting, IntSetting, DoubleSetting,
        StringSetting, EnumSetting, StringListSetting {

    /** When a change to the setting takes effect. */
    public enum Applies {

        NOW,

        AFTER_RESTART,

        AFTER_RESTART_TO_ENABLE
    }


    /**
     * An immutable copy of the segments. `key` reads the last one and `pathString` joins them all
     * with dots.
     */
    private final List<String> path;
    private final List<String> comment;
    private final T defaultValue;

    // `local` is the setting's own value; `remote`, once the host has sent one, takes its place in
    // every read through get().
    private volatile T local;
    /**
     * Null means the host has sent nothing, and `get` then falls back to `local`.
     */
    private volatile T remote;

    // Kept off screens and out of messages.
    private volatile boolean secret;

    /**
     * Only grows through `alias`, which refuses once `spec` is set, so the list is complete before
     * the spec reads it.
     */
    private final List<Alias> aliases = new ArrayList<>();
    /**
     * -1 marks the setting as not editable. `editable` stores 0 to 4, and `isEditable` only tests
     * for a non-negative value.
     */
    private volatile int editLevel = -1;
    private volatile String group;
    private volatile String title;
    private volatile String help;
    private volatile Applies applies = Applies.NOW;
    private volatile List<String> choices = List.of();
    private volatile boolean ordered;
    private volatile String unit = "";

    /** Display names for {@link #choices}, keyed by the stored form of the value. */
    private final Map<String, String> labels = new ConcurrentHashMap<>();

    /** Kept out of the in-game settings list. */
    private volatile boolean unlisted;
    /**
     * Null when the setting depends on no switch. The screen row turns that into an empty id.
     */
    private volatile BooleanSetting requires;
    /**
     * A copy-on-write list, so `inGameProblem` iterates a snapshot even if a rule is added during
     * the loop.
     */
    private final List<Function<T, String>> checks = new CopyOnWriteArrayList<>();

    /** The spec that owns this setting. */
    ConfigSpec spec;

    /**
     * Both lists are copied, so later changes to the caller's lists do not reach the setting. A
     * null default is rejected here, and `local` starts at the default.
     */
    Setting(List<String> path, T defaultValue, List<String> comment) {
        this.path = List.copyOf(path);
        this.comment = List.copyOf(comment);
        this.defaultValue = Objects.requireNonNull(defaultValue, "default");
        this.local = defaultValue;
    }

    /** Marks the value as secret, keeping it off screens and out of messages. */
    public final Setting<T> secret() {
        this.secret = true;
        return this;
    }

    public final boolean isSecret() {
        return secret;
    }

    /**
     * Makes the setting editable in game. {@code level} is the permission level, 0 to 4. Nothing
     * is editable unless declared so.
     */
    public final Setting<T> editable(int level) {
        // Out-of-range levels are refused at declaration time, so `editLevel` only ever holds -1
        // or 0 to 4.
        if (level < 0 || level > 4) throw new IllegalArgumentException(
                pathString() + ": a permission level is 0 to 4, not " + level);
        this.editLevel = level;
        return this;
    }

    public final boolean isEditable() {
        return editLevel >= 0;
    }

    /** The permission level needed to edit the setting; never below 2. */
    public final int editLevel() {
        // Clamped up to 2. For example, `editable(0)` stores 0 but reports 2, and an undeclared
        // setting (-1) also reports 2 while `isEditable` stays false.
        return Math.max(2, editLevel);
    }

    /**
     * Which group of the screen this belongs to. Without it a setting is filed under the
     * section it sits in.
     */
    public final Setting<T> group(String screenGroup) {
        this.group = Objects.requireNonNull(screenGroup, "group");
        return this;
    }

    public final String group() {
        return group;
    }

    /**
     * The translation key of the title the menu shows instead of {@link #pathString the path}.
     * Left unset the menu falls back to a key built from the path.
     */
    public final Setting<T> title(String title) {
        this.title = Objects.requireNonNull(title, "title");
        return this;
    }

    public final String title() {
        return title;
    }

    /** The translation key of the help line shown under the title. */
    public final Setting<T> help(String help) {
        this.help = Objects.requireNonNull(help, "help");
        return this;
    }

    public final String help() {
        return help;
    }

    /** When the setting takes effect; {@link Applies#NOW} by default. */
    public final Setting<T> applies(Applies when) {
        this.applies = Objects.requireNonNull(when, "when");
        return this;
    }

    public final Applies applies() {
        return applies;
    }

    /**
     * The values a menu offers as a choice instead of a box asking to be typed into.
     */
    public final Setting<T> choices(List<String> values) {
        // Copied, so the stored list cannot be changed through the caller's reference.
        this.choices = List.copyOf(values);
        return this;
    }

    public final List<String> choices() {
        return choices;
    }

    /**
     * A display name for one value. The stored value stays the same; the label is only read to
     * show the choice.
     */
    public final Setting<T> label(T value, String name) {
        Objects.requireNonNull(name, "label");
        // The value must pass the setting's own rules before it can be labelled. Values that
        // convert but break a rule are refused the same way.
        String problem = problem(Objects.requireNonNull(value, "value"));

        // A label on a value the setting cannot hold could never be shown.
        if (problem != null) throw new IllegalArgumentException(pathString()
                + ": cannot label " + shown(value) + ", it is not " + expected() + " (" + problem + ")");

        // Keyed by the text of the stored form, so it matches the choice strings the screen
        // compares against. A value stored as 3 is keyed "3", and labelling the same value twice
        // keeps the last name.
        labels.put(String.valueOf(store(value)), name);
        return this;
    }

    /** Stored value → its display name. */
    public final Map<String, String> labels() {
        return Collections.unmodifiableMap(labels);
    }

    /** The translation key of the unit the value counts in. */
    public final Setting<T> unit(String unit) {
        this.unit = Objects.requireNonNull(unit, "unit");
        return this;
    }

    public final String unit() {
        return unit;
    }

    /** Marks the setting as ordered. */
    public final Setting<T> ordered() {
        this.ordered = true;
        return this;
    }

    public final boolean isOrdered() {
        return ordered;
    }

    /** Keeps the setting out of the in-game settings list. */
    public final Setting<T> unlisted() {
        this.unlisted = true;
        return this;
    }

    public final boolean isListed() {
        return !unlisted;
    }

    /** The switch this setting depends on. */
    public final Setting<T> requires(BooleanSetting on) {
        this.requires = Objects.requireNonNull(on, "on");
        return this;
    }

    public final BooleanSetting requires() {
        return requires;
    }

    /**
     * A further rule for values set in game: returns why a value is refused, or null.
     */
    public final Setting<T> check(Function<T, String> rule) {
        // Rules run in the order they were added, and only the first refusal is reported.
        this.checks.add(Objects.requireNonNull(rule, "rule"));
        return this;
    }

    /**
     * Why {@code value} may not be set in game: the setting's own problem first, then the first
     * refusal of a {@link #check} rule, or null.
     */
    public final String inGameProblem(T value) {
        // The built-in rules always run before any added rule, so a rule only ever sees values the
        // type itself allows.
        String own = problem(value);
        if (own != null) return own;

        for (var rule : checks) {
            String r = rule.apply(value);
            if (r != null) return r;
        }

        return null;
    }

    /** A dotted path this setting used to have. */
    public final void alias(String key) {
        alias(key, Function.identity());
    }

    /** {@link #alias(String)}, converting the old value with {@code carry}. */
    public final void alias(String key, Function<Object, Object> carry) {
        // Aliases are read when the spec is built, so declaring one afterwards would have no
        // effect; this throws instead.
        if (spec != null) throw new IllegalStateException(pathString()
                + ": aliases are declared before the spec is built");

        // Every part of the path must be a plain key.
        List<String> aliasPath = List.of(key.split("\\.", -1));
        for (String part : aliasPath) if (!part.matches("[A-Za-z0-9_]+")) {
            throw new IllegalArgumentException("not a setting path: '" + key + "'");
        }

        // Compared segment by segment, so "display.scale" is refused for a setting whose path is
        // [display, scale].
        if (aliasPath.equals(path)) {
            throw new IllegalArgumentException(pathString() + " is its own alias");
        }

        this.aliases.add(new Alias(aliasPath, Objects.requireNonNull(carry, "carry")));
    }

    final List<Alias> aliases() {
        return aliases;
    }

    /**
     * The old path, plus a function that converts the value found there into one this setting can
     * parse.
     */
    record Alias(List<String> path, Function<Object, Object> carry) {}

    /** Fails when the default breaks the setting's own rules. */
    final void checkDefault() {
        // Runs the same `problem` check as `set`, so a default that breaks its own range or
        // pattern fails when the spec is built rather than when the setting is first read.
        String problem = problem(defaultValue);

        if (problem != null) throw new IllegalArgumentException(
                pathString() + ": the default, " + format(defaultValue) + ", is not "
                        + expected() + " (" + problem + ")");
    }


    /** The last path segment, whatever the nesting. */
    public final String key() {
        // For the path [display, scale] this gives "scale".
        return path.get(path.size() - 1);
    }

    /** The segments of the setting's path. */
    public final List<String> path() {
        return path;
    }

    public final String pathString() {
        return String.join(".", path);
    }

    /** The comment lines. Also shown on the config screens. */
    public final List<String> comment() {
        return comment;
    }

    public final T defaultValue() {
        return defaultValue;
    }

    public final ConfigSpec spec() {
        return spec;
    }


    /**
     * The effective value: the host's once one was received, the local one otherwise.
     */
    public final T get() {
        // The volatile field is read once into a local, so the null test and the returned value
        // come from the same read even if `setRemote` runs in between.
        T r = remote;
        return r != null ? r : local;
    }

    /** The local value, whatever the host sent. */
    public final T local() {
        return local;
    }

    /** Whether a value from the host is in effect. */
    public final boolean isRemote() {
        return remote != null;
    }


    /** Sets the local value, refusing one that breaks the setting's rules. */
    public final void set(T value) {
        // A null value is refused before any rule runs, so `problem` never receives null from
        // here.
        Objects.requireNonNull(value, "value");
        String problem = problem(value);

        if (problem != null) throw new IllegalArgumentException(pathString() + ": "
                + shown(value) + " is not " + expected() + " (" + problem + ")");

        this.local = value;

        // A refusal recorded for the old value does not apply to the new one.
        if (spec != null) spec.forgetRefused(path);
    }

    /** Puts the local value back to the default. */
    public final void reset() {
        // The default was validated by `checkDefault`, so it is not checked again here.
        local = defaultValue;
    }

    /** The value the host sent. */
    final void setRemote(T value) {
        // Passing null puts `get` back on the local value, since `get` only prefers a non-null
        // remote.
        this.remote = value;
    }


    /** Why {@code value} is not allowed, or null. */
    public abstract String problem(T value);

    /** What a valid value looks like, for a refusal to say. */
    public abstract String expected();

    /** The value a raw node holds, or {@code null} when the node does not fit. */
    protected abstract T convert(Object raw);

    /** How the value is stored. */
    public abstract Object store(T value);

    /** A value as messages show it; a secret only by its kind or length. */
    private String shown(T value) {
        // A secret is never echoed. A secret string shows only its length, e.g. "text of 12
        // characters", and any other secret shows "a value".
        return secret
                ? value instanceof String s ? "text of " + s.length() + " characters" : "a value"
                : format(value);
    }

    /** How the value reads in a message. */
    public String format(T value) {
        // Subclasses may override this. `checkDefault`, `shown` and `toString` all go through it.
        return String.valueOf(value);
    }


    /**
     * Converts {@code raw} and checks it against the rules, saying why when it is refused.
     */
    public final Parsed<T> parse(Object raw) {
        // Three outcomes. A missing node gives "missing", a node of the wrong type is refused
        // without a rule detail, and a node that converts but breaks a rule is refused with that
        // rule's detail in brackets.
        if (raw == null) return Parsed.refused("missing");
        T value = convert(raw);

        // Not of the type at all, as opposed to of the type but against the rules.
        if (value == null) return Parsed.refused(describe(raw) + ", expected " + expected());

        String problem = problem(value);

        if (problem != null) return Parsed.refused(
                describe(raw) + ", expected " + expected() + " (" + problem + ")");

        return Parsed.of(value);
    }

    /** Sets the local value from a raw one, keeping the old value when it is refused. Returns
     *  the problem, or null. */
    final String setLocalFrom(Object raw) {
        var parsed = parse(raw);
        // On refusal the previous local value stays, and the caller gets the reason to report.
        if (parsed.accepted()) local = parsed.value();
        return parsed.problem();
    }

    final String setRemoteFrom(Object raw) {
        var parsed = parse(raw);
        // Same as `setLocalFrom`, but for the host's value. A refused host value leaves the
        // previous remote, or none, in place.
        if (parsed.accepted()) remote = parsed.value();
        return parsed.problem();
    }

    /** The local value in its stored form, whatever the host last sent. */
    final Object storeLocal() {
        // Ignores `remote`, so saving never writes the host's value into the local file.
        return store(local);
    }

    /**
     * A raw value described for a refusal. A secret is described by its kind only.
     */
    private String describe(Object raw) {
        // A secret's raw value is described only by its kind, so a refusal does not leak it.
        return this.secret ? describeKind(raw) : describeValue(raw);
    }

    /** The kind of a raw value, without the value itself. */
    static String describeKind(Object raw) {
        // For example, a secret given as "abc" is reported as "text of 3 characters". Types not
        // listed fall back to their simple class name.
        if (raw instanceof String s) return "text of " + s.length() + " characters";
        if (raw instanceof Boolean) return "true/false";
        if (raw instanceof Number) return "a number";
        if (raw instanceof List) return "a list";
        if (raw instanceof Map) return "a section";
        return "a " + raw.getClass().getSimpleName();
    }

    /** A raw value and its kind. */
    static String describeValue(Object raw) {
        // For example, "abc" reads as "\"abc\" (text)" and 5 reads as "5 (a number)". Lists and
        // maps are never printed in full.
        if (raw instanceof String s) return "\"" + s + "\" (text)";
        if (raw instanceof Boolean b) return b + " (true/false)";
        if (raw instanceof Number n) return n + " (a number)";
        if (raw instanceof List) return "a list";
        if (raw instanceof Map) return "a section";
        return raw + " (" + raw.getClass().getSimpleName() + ")";
    }

    /** A parsed value, or the reason it was refused. */
    public record Parsed<T>(T value, String problem) {

        public boolean accepted() {
            // Acceptance is decided by the reason alone. A refused result carries a null value.
            return problem == null;
        }

        static <T> Parsed<T> of(T value) {
            return new Parsed<>(value, null);
        }

        static <T> Parsed<T> refused(String problem) {
            return new Parsed<>(null, problem);
        }
    }

    @Override
    public String toString() {
        // A secret prints only "not set" when its value reads as empty text, and "set" otherwise.
        // Other settings print path=value through `format`.
        return pathString() + "=" + (secret ? String.valueOf(get()).isEmpty() ? "not set" : "set" : format(get()));
    }
}
