/*
 * Turns the settings of a config spec into screen rows and applies a change typed on the screen
 * back to a setting. `rows` and `local` walk the spec's settings and hand each one to `row`, which
 * picks the widget kind, works out translation keys with fallback texts, and hides the values of
 * secrets and of settings above the viewer's level. `change` checks the level, `set` reads typed
 * text as the setting's type, then runs `parse`, the in-game rules and `Setting.set`, answering
 * null on success or a refusal string. That string is built by `text`, which packs a key and its
 * arguments into one string with a control character between them, and `words` unpacks it on the
 * other side.
 */
package dev.calbevel.armalib.core.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * What the config screen shows about the settings, as rows, and how a change from the screen
 * is applied.
 */
public final class SettingsView {

    /**
     * Only static members, so there are no instances.
     */
    private SettingsView() {}


    /** Which widget draws the row. */
    public enum Kind { SWITCH, NUMBER, DECIMAL, TEXT, CHOICE, LIST, SECRET, BUTTON }


    /** One setting as the screen shows it: translation keys next to their fallback texts. */
    public record Row(String id, Kind kind, Object value, boolean secretSet,
                      String title, String titleText, String help, String helpText,
                      String group, String groupText, double min, double max,
                      List<String> choices, boolean ordered, String requires,
                      boolean pending, boolean locked, String note, List<Action> actions,
                      boolean checkable, String account, String accountNote, NoteKind noteKind,
                      List<String> choiceLabels, List<String> choiceLabelTexts, String unit,
                      String groupHelp, String groupHelpText) {

        /** A row without a note kind, choice labels, unit or group help. */
        public Row(String id, Kind kind, Object value, boolean secretSet,
                   String title, String titleText, String help, String helpText,
                   String group, String groupText, double min, double max,
                   List<String> choices, boolean ordered, String requires,
                   boolean pending, boolean locked, String note, List<Action> actions,
                   boolean checkable, String account, String accountNote) {
            // Fills the newer components with their empty defaults, so callers that predate them
            // keep compiling and get identical rows.
            this(id, kind, value, secretSet, title, titleText, help, helpText, group, groupText,
                    min, max, choices, ordered, requires, pending, locked, note, actions,
                    checkable, account, accountNote, NoteKind.PLAIN,
                    List.of(), List.of(), "", "", "");
        }

        /** A row without choice labels, unit or group help. */
        public Row(String id, Kind kind, Object value, boolean secretSet,
                   String title, String titleText, String help, String helpText,
                   String group, String groupText, double min, double max,
                   List<String> choices, boolean ordered, String requires,
                   boolean pending, boolean locked, String note, List<Action> actions,
                   boolean checkable, String account, String accountNote, NoteKind noteKind) {
            // The same as the shorter constructor, except that the note kind is passed through.
            this(id, kind, value, secretSet, title, titleText, help, helpText, group, groupText,
                    min, max, choices, ordered, requires, pending, locked, note, actions,
                    checkable, account, accountNote, noteKind,
                    List.of(), List.of(), "", "", "");
        }

        /**
         * Every constructor and `Builder.build` pass through here. Null texts become "" and a null
         * note kind becomes PLAIN, and the lists are copied into unmodifiable ones. `List.copyOf`
         * throws on a null list or element, so the lists must be given, even if empty.
         */
        public Row {
            if (noteKind == null) noteKind = NoteKind.PLAIN;
            choices = List.copyOf(choices);
            choiceLabels = List.copyOf(choiceLabels);
            choiceLabelTexts = List.copyOf(choiceLabelTexts);
            if (unit == null) unit = "";
            if (groupHelp == null) groupHelp = "";
            if (groupHelpText == null) groupHelpText = "";
            actions = List.copyOf(actions);

            if (note == null) note = "";
            if (requires == null) requires = "";
            if (account == null) account = "";
            if (accountNote == null) accountNote = "";
        }

        /** Starts building a row. */
        public static Builder builder(String id, Kind kind) {
            return new Builder(id, kind);
        }

        /** A builder holding this row's values, to change some of them. */
        public Builder toBuilder() {
            // Copies every component, so a `with...` method changes only the one it names and
            // leaves the rest of the row as it was.
            Builder b = new Builder(id, kind);

            b.value = value;
            b.secretSet = secretSet;
            b.title = title;
            b.titleText = titleText;
            b.help = help;
            b.helpText = helpText;
            b.group = group;
            b.groupText = groupText;
            b.min = min;
            b.max = max;
            b.choices = choices;
            b.ordered = ordered;
            b.requires = requires;
            b.pending = pending;
            b.locked = locked;
            b.note = note;
            b.noteKind = noteKind;
            b.actions = actions;
            b.checkable = checkable;
            b.account = account;
            b.accountNote = accountNote;
            b.choiceLabels = choiceLabels;
            b.choiceLabelTexts = choiceLabelTexts;
            b.unit = unit;
            b.groupHelp = groupHelp;
            b.groupHelpText = groupHelpText;
            return b;
        }

        /** The same row with a plain note. */
        public Row withNote(String noteText) {
            // Goes through the builder, so the new row is normalised by the compact constructor
            // again.
            return toBuilder().note(noteText).build();
        }

        public Row withNote(String noteText, NoteKind noteKind) {
            return toBuilder().note(noteText, noteKind).build();
        }

        public Row withActions(List<Action> actions) {
            return toBuilder().actions(actions).build();
        }

        public Row withChoices(List<String> choices) {
            return toBuilder().choices(choices).build();
        }
    }

    /** How {@link Row} is built: one chain naming what the row has, the rest defaulted. */
    public static final class Builder {

        /**
         * Only these two are required. Every other field has a default, so an unbuilt part of the
         * row shows as empty.
         */
        private final String id;
        private final Kind kind;

        private Object value;
        private boolean secretSet;
        private String title = "", titleText = "";
        private String help = "", helpText = "";
        /**
         * A row that names no group falls under the general group with the fallback text
         * "General".
         */
        private String group = GENERAL, groupText = "General";
        /**
         * Both stay 0 unless `range` is called. Only number rows set them.
         */
        private double min;
        private double max;
        private List<String> choices = List.of();
        private boolean ordered;
        private String requires = "";
        private boolean pending;
        private boolean locked;
        private String note = "";
        private NoteKind noteKind = NoteKind.PLAIN;
        private List<Action> actions = List.of();
        private boolean checkable;
        private String account = "", accountNote = "";

        private List<String> choiceLabels = List.of();
        private List<String> choiceLabelTexts = List.of();
        private String unit = "";
        private String groupHelp = "";
        private String groupHelpText = "";

        private Builder(String id, Kind kind) {
            this.id = id;
            this.kind = kind;
        }

        public Builder value(Object v) {
            value = v;
            return this;
        }

        /** Whether a secret holds a value. */
        public Builder secretSet(boolean set) {
            secretSet = set;
            return this;
        }

        public Builder title(String titleKey, String titleText) {
            title = titleKey;
            this.titleText = titleText;
            return this;
        }

        public Builder help(String helpKey, String helpText) {
            help = helpKey;
            this.helpText = helpText;
            return this;
        }

        public Builder group(String groupKey, String groupText) {
            group = groupKey;
            this.groupText = groupText;
            return this;
        }

        public Builder range(double low, double high) {
            min = low;
            max = high;
            return this;
        }

        public Builder choices(List<String> choices) {
            this.choices = choices;
            return this;
        }

        public Builder ordered(boolean is) {
            ordered = is;
            return this;
        }

        /** A switch's id, "" where the row depends on nothing. */
        public Builder requires(String switchId) {
            requires = switchId;
            return this;
        }

        public Builder pending(boolean is) {
            pending = is;
            return this;
        }

        public Builder locked(boolean is) {
            locked = is;
            return this;
        }

        /** A plain note. */
        public Builder note(String text) {
            return note(text, NoteKind.PLAIN);
        }

        public Builder note(String text, NoteKind noteKind) {
            note = text;
            this.noteKind = noteKind;
            return this;
        }

        /** The row's buttons, in the order they stand. */
        public Builder actions(List<Action> buttons) {
            actions = buttons;
            return this;
        }

        public Builder checkable(boolean is) {
            checkable = is;
            return this;
        }

        /** An account state and its note. */
        public Builder account(String token, String tooltip) {
            account = token;
            accountNote = tooltip;
            return this;
        }

        /**
         * The choice label keys and their texts, in the order of {@link #choices}.
         */
        public Builder choiceLabels(List<String> keys, List<String> texts) {
            choiceLabels = keys;
            choiceLabelTexts = texts;
            return this;
        }

        /** The unit a number counts in, a translation key. */
        public Builder unit(String key) {
            unit = key;
            return this;
        }

        /** The help for the row's group, as a key and its text. */
        public Builder groupHelp(String key, String text) {
            groupHelp = key;
            groupHelpText = text;
            return this;
        }

        /**
         * Passes through the canonical constructor, so the same null handling and list copying
         * apply to built rows.
         */
        public Row build() {
            return new Row(id, kind, value, secretSet, title, titleText, help, helpText,
                    group, groupText, min, max, choices, ordered, requires,
                    pending, locked, note, actions, checkable, account, accountNote, noteKind,
                    choiceLabels, choiceLabelTexts, unit, groupHelp, groupHelpText);
        }
    }

    /** A row's button: the value it acts on and its label. */
    public record Action(String value, String label) {
    }


    /** The group of settings filed under no section. */
    public static final String GENERAL = "armalib_config.group.general";

    /** The translation keys of the refusals of a change from the screen. */
    public static final String NEEDS_LEVEL = "armalib_config.page.needs_level";
    /**
     * Reported when typed text does not read as the setting's type, or when `refusal` finds no
     * limit to name.
     */
    public static final String NOT_A_VALUE = "armalib_config.page.not_a_value";
    /**
     * Carries two arguments, the minimum and the maximum.
     */
    public static final String RANGE = "armalib_config.page.range";
    /**
     * Carries one argument, the maximum length.
     */
    public static final String TOO_LONG = "armalib_config.page.too_long";
    /**
     * Carries one argument, the maximum number of entries.
     */
    public static final String TOO_MANY = "armalib_config.page.too_many";

    /** Separates a translation key from its arguments. */
    private static final char ARGUMENT = '\u001F';

    /** Opens text that is shown as it is rather than translated. */
    private static final char LITERAL = '\u001E';

    /**
     * A translation key and its arguments, in one string; {@link #words} splits it back.
     */
    public static String text(String key, Object... args) {
        // The separator is removed from each argument, so `words` always splits the result back
        // into the same pieces. For example, `text(RANGE, 1, 10)` gives RANGE, separator, "1",
        // separator, "10", and `words` then returns key RANGE with arguments ["1", "10"].
        StringBuilder out = new StringBuilder(key);

        for (Object arg : args) {
            out.append(ARGUMENT).append(String.valueOf(arg).replace(ARGUMENT, ' '));
        }

        return out.toString();
    }

    /** Words shown as they are; control characters become spaces so no marker gets in. */
    public static String literal(String words) {
        // Both markers are control characters, so the loop also turns any copy of them inside the
        // words into a space. Null words give the marker alone, which `words` reads as empty
        // literal text.
        StringBuilder out = new StringBuilder().append(LITERAL);

        for (int i = 0; words != null && i < words.length(); i++) {
            char c = words.charAt(i);
            out.append(Character.isISOControl(c) ? ' ' : c);
        }

        return out.toString();
    }

    /** One string split back into a key and its arguments, or {@link #literal literal} words. */
    public record Words(String key, List<String> args, String literal) {
    }

    public static Words words(String encoded) {
        // Null or empty text gives an empty key, no arguments and no literal.
        if (encoded == null || encoded.isEmpty()) return new Words("", List.of(), "");

        // A leading literal marker wins, and the rest is returned untranslated as it stands.
        if (encoded.charAt(0) == LITERAL) {
            return new Words("", List.of(), encoded.substring(1));
        }

        // The -1 limit keeps empty trailing arguments. A key with no separator gives one part and
        // an empty argument list.
        String[] parts = encoded.split(String.valueOf(ARGUMENT), -1);
        return new Words(parts[0], List.of(parts).subList(1, parts.length), "");
    }


    /** A setting's id: its spec's name and its path. */
    public static String id(Setting<?> setting) {
        // For example, spec "client" with path [display, scale] gives "client/display.scale".
        // Switch references in `requires` use the same form.
        return setting.spec().name() + "/" + setting.pathString();
    }

    /** Rows for the spec's editable, listed settings. */
    public static List<Row> rows(String modId, ConfigSpec spec, int heldLevel,
                                  Predicate<Setting<?>> held) {
        // Only settings that are both editable and listed get a row. The predicate marks rows as
        // pending, and `row` may still lock a row whose level is too low.
        List<Row> rows = new ArrayList<>();

        for (var setting : spec.settings()) {
            if (!setting.isEditable() || !setting.isListed()) continue;

            rows.add(row(modId, setting, heldLevel, held.test(setting), false));
        }

        return rows;
    }

    /** Rows for every setting of the spec, at the highest permission level. */
    public static List<Row> local(String modId, ConfigSpec spec, boolean locked) {
        // Every setting gets a row here, including uneditable and unlisted ones. Level 4 is the
        // top level `editable` accepts, so nothing is hidden by level and only the `locked` flag
        // can lock the rows.
        List<Row> rows = new ArrayList<>();

        for (var setting : spec.settings()) {
            rows.add(row(modId, setting, 4, false, locked));
        }

        return rows;
    }


    private static Row row(String modId, Setting<?> setting,
                           int level, boolean pending, boolean locked) {
        var spec = setting.spec();
        // For example, with modId "mymod", spec "client" and path [display, scale], the title key
        // is "config.mymod.client.display.scale", the help key is that key plus ".help", and the
        // group key is "config.mymod.client.display" with the text "Display".
        String base = "config." + modId + "." + spec.name() + ".";

        String title = setting.title() != null ? setting.title() : base + setting.pathString();

        String help = setting.help() != null ? setting.help() : title + ".help";

        // The section is the path without its last key; a declared group takes its place.
        List<String> section = setting.path().subList(0, setting.path().size() - 1);

        String group = setting.group() != null ? setting.group()
                : section.isEmpty() ? GENERAL : base + String.join(".", section);

        // A declared group is shown with its own key as the fallback text, while an undeclared
        // group is spoken from the last segment of its section.
        String groupText = setting.group() != null ? setting.group()
                : section.isEmpty() ? "General" : spoken(section.get(section.size() - 1));

        // Stay 0 unless the setting is an int or double setting.
        double min = 0, max = 0;
        List<String> choices = setting.choices();

        // A value the player may not edit is not shown either, and a secret never is. The row
        // stays, locked.
        boolean hidden = level < setting.editLevel();
        // A secret is checked first, so it is never sent even to a viewer at level 4.
        Object value = setting.isSecret() || hidden ? null : setting.get();

        Kind kind;

        // The secret test comes first, so a secret of any type gets the secret widget rather than
        // its type's widget.
        if (setting.isSecret()) kind = Kind.SECRET;
        else if (setting instanceof BooleanSetting) kind = Kind.SWITCH;

        else if (setting instanceof IntSetting s) {
            kind = Kind.NUMBER;
            min = s.min();
            max = s.max();
        }

        else if (setting instanceof DoubleSetting s) {
            kind = Kind.DECIMAL;
            min = s.min();
            max = s.max();
        }

        // An enum offers its constants, lowercased, as choices, and shows its stored value.
        else if (setting instanceof EnumSetting<?> s) {
            kind = Kind.CHOICE;

            // This replaces any choices declared with `choices`.
            choices = s.values().stream()
                    .map(v -> v.name().toLowerCase(Locale.ROOT)).toList();

            // The value shown is the stored form of the current value, so it lines up with how
            // labels are keyed. `cast` lets the wildcard-typed value go back into the same
            // setting's `store`.
            value = hidden ? null : setting.store(cast(setting.get()));
        }

        else if (setting instanceof StringSetting s && !s.allowed().isEmpty()) {
            kind = Kind.CHOICE;
            choices = s.allowed();
        }

        else if (setting instanceof StringListSetting) kind = Kind.LIST;
        else kind = Kind.TEXT;

        // Each choice's label: the one the spec declared, else a key under the title and the
        // choice itself.
        List<String> labelKeys = new ArrayList<>(), labelTexts = new ArrayList<>();

        // Looked up by the choice string, the same form `Setting.label` keys by. For example, an
        // unlabelled choice "fast" under title key T gets the key "T.fast" and the fallback text
        // "fast".
        for (String c : choices) {
            String label = setting.labels().get(c);
            labelKeys.add(label != null ? label : title + "." + c);
            labelTexts.add(label != null ? label : c);
        }

        // Group help: the one the spec declared for the group, else a key under the group and the
        // section's comment.
        String sectionPath = String.join(".", section);
        // An explicitly declared group is looked up by its name, and otherwise by the section
        // path, e.g. "display" for [display, scale].
        String helpGroup = setting.group() != null ? setting.group() : sectionPath;
        String explicit = spec.groupHelp(helpGroup);
        String groupHelpKey = explicit != null ? explicit : group + ".help";
        String groupHelpText = explicit != null ? explicit : String.join(" ", spec.sectionComment(section));

        // Whether a secret holds a value, without sending the value.
        boolean secretSet = setting.isSecret() && !String.valueOf(setting.get()).isEmpty();

        var requires = setting.requires();

        // The title falls back to the spoken form of the last key, and the help to the comment
        // lines joined by spaces. The row is locked when the caller asks or when the viewer's
        // level is below the setting's.
        return Row.builder(id(setting), kind)
                .value(value).secretSet(secretSet)
                .title(title, spoken(setting.key()))
                .help(help, String.join(" ", setting.comment()))
                .group(group, groupText)
                .range(min, max).choices(choices).ordered(setting.isOrdered())
                .requires(requires == null ? "" : id(requires))
                .pending(pending).locked(locked || level < setting.editLevel())
                .choiceLabels(labelKeys, labelTexts).unit(setting.unit())
                .groupHelp(groupHelpKey, groupHelpText)
                .build();
    }


    /**
     * An unchecked cast, so the caller must pass a value that came from the same setting.
     */
    private static <T> T cast(Object value) {
        return (T) value;
    }

    /**
     * Changes one value from the screen. Returns null when it was set, otherwise why it was
     * refused: a translation key, or the problem a rule reported.
     */
    public static String change(Setting<?> setting, Object raw, int level) {
        // The level is checked before the value is looked at, so a viewer without the level learns
        // nothing about whether the value would be accepted.
        if (level < setting.editLevel()) return NEEDS_LEVEL;
        return set(setting, raw);
    }

    private static <T> String set(Setting<T> setting, Object raw) {
        // Starts as the raw input. Only text for int, double and boolean settings is replaced by a
        // parsed value.
        Object held = raw;

        // Typed text is read as the setting's type first.
        if (raw instanceof String s) {
            // Only the parsed numbers and switches use the stripped text. Other kinds go to
            // `parse` with the raw text as received.
            s = s.strip();

            try {
                if (setting instanceof IntSetting) {
                    // " 42 " becomes 42L. Text past the range of long throws, and the setting's
                    // own range is left to `parse`.
                    held = Long.parseLong(s);
                } else if (setting instanceof DoubleSetting) {
                    held = Double.parseDouble(s);
                } else if (setting instanceof BooleanSetting) {
                    held = parseSwitch(s);
                }
            } catch (NumberFormatException e) {
                // A number that does not read as a number is refused here, before the setting sees
                // it.
                return NOT_A_VALUE;
            }

            // Only `parseSwitch` can leave this null, for switch text other than true or false.
            if (held == null) return NOT_A_VALUE;
        }

        // `raw` may also arrive already typed, such as a Boolean from a switch or a List, and then
        // it goes to `parse` unchanged.
        var parsed = setting.parse(held);

        // The reason from `parse` is replaced by a translated refusal built from the setting's
        // limits.
        if (!parsed.accepted()) return refusal(setting);
        // This re-runs `problem` before the added rules, which is how a refusal from a `check`
        // rule reaches the screen as its own text.
        String problem = setting.inGameProblem(parsed.value());
        if (problem != null) return problem;

        // The value has passed the same rules `set` applies, so this call does not throw on it.
        setting.set(parsed.value());
        return null;
    }

    /** Why {@code parse} refused a value, worked out from the setting's limits. */
    private static String refusal(Setting<?> setting) {
        // For example, an int setting from 1 to 10 gives `text(RANGE, 1, 10)`, which the screen
        // shows as the allowed range.
        if (setting instanceof IntSetting s)
            return text(RANGE, s.min(), s.max());

        if (setting instanceof DoubleSetting s)
            return text(RANGE, s.min(), s.max());

        // Only a free text setting with a finite length limit names that limit. A string setting
        // with an allowed list falls through to NOT_A_VALUE.
        if (setting instanceof StringSetting s
                && s.allowed().isEmpty() && s.maxLength() < Integer.MAX_VALUE)
            return text(TOO_LONG, s.maxLength());

        // Integer.MAX_VALUE is treated as no limit, so only a finite limit is named.
        if (setting instanceof StringListSetting s
                && s.maxEntries() < Integer.MAX_VALUE)
            return text(TOO_MANY, s.maxEntries());

        // Reached when no named limit fits the setting.
        return NOT_A_VALUE;
    }

    /** "true" or "false" in any case; null for anything else. */
    private static Boolean parseSwitch(String s) {
        // "TRUE" and "False" are accepted, but "yes" and "1" give null.
        if (s.equalsIgnoreCase("true")) return Boolean.TRUE;
        if (s.equalsIgnoreCase("false")) return Boolean.FALSE;
        return null;
    }


    /** The sign a warning note opens with. */
    public static final String WARNING_SIGN = "\u26a0 ";


    /** What kind of note a row carries. */
    public enum NoteKind {

        /** A caption, in the page's own colours. */
        PLAIN,

        /** A warning. */
        WARNING
    }

    /**
     * A note with the warning sign in front when it is a non-empty warning.
     */
    public static String marked(String sent, NoteKind kind) {
        // An empty warning stays empty, so no lone sign is shown.
        return kind == NoteKind.WARNING && !sent.isEmpty() ? WARNING_SIGN + sent : sent;
    }

    /** The kind of a note, by whether it opens with the warning sign. */
    public static NoteKind kindOf(String sent) {
        // The reverse of `marked`. A plain note that happens to open with the sign reads as a
        // warning.
        return sent.startsWith(WARNING_SIGN) ? NoteKind.WARNING : NoteKind.PLAIN;
    }

    /** A note without its warning sign. */
    public static String unmarked(String sent) {
        // Removes the sign only when it opens the note. Text without the sign is returned
        // unchanged.
        return kindOf(sent) == NoteKind.WARNING ? sent.substring(WARNING_SIGN.length()) : sent;
    }


    /** "DefaultMaxQueueDepth" → "Default max queue depth". */
    static String spoken(String key) {
        // Underscores become spaces, and a space goes before each capital that follows a
        // lower-case letter. For example, "max_players" becomes "Max players". A key of only
        // underscores trims to empty, and the key is then returned unchanged.
        String sentence = key.replace('_', ' ')
                .replaceAll("([a-z])([A-Z])", "$1 $2")
                .trim().toLowerCase(Locale.ROOT);

        return sentence.isEmpty() ? key
                : Character.toUpperCase(sentence.charAt(0)) + sentence.substring(1);
    }
}
