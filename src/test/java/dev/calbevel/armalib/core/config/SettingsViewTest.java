/*
 * Tests how a spec becomes rows for a settings screen, and how text typed on that screen is
 * checked and applied. The fields build one client spec in declaration order: push and pop move
 * later settings in and out of the display section, and groupHelp comes before build. rows filters
 * settings by the viewer's level and marks pending ones; change returns null on success or a
 * refusal string that words splits into a translation key, its arguments and literal text.
 */
package dev.calbevel.armalib.core.config;

import dev.calbevel.armalib.core.config.SettingsView.Kind;
import dev.calbevel.armalib.core.config.SettingsView.NoteKind;
import dev.calbevel.armalib.core.config.SettingsView.Row;
import dev.calbevel.armalib.core.config.SettingsView.Words;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class SettingsViewTest {
    enum Mode { FAST, SLOW }

    final ConfigSpec.Builder builder = ConfigSpec.builder("client", Scope.CLIENT);
    final BooleanSetting on = this.builder.define("on", true);
    /**
     * push returns the builder, so maxFps and then mode land under display until the pop in the
     * next field.
     */
    final IntSetting fps = this.builder.push("display", "How it looks").defineInRange("maxFps", 60, 10, 240, "Frames");
    final EnumSetting<Mode> mode = this.builder.defineEnum("mode", Mode.FAST);
    final StringSetting key = this.builder.pop().define("key", "abc");
    final DoubleSetting unseen = this.builder.defineInRange("unseen", 1.0, 0.0, 2.0);
    final ConfigSpec spec = this.builder.groupHelp("account", "help.account").build();

    @Test
    void showsAConfigAsRows() {
        this.on.editable(0);
        this.fps.editable(3).unit("unit.fps").requires(this.on);
        this.mode.editable(2).label(Mode.SLOW, "label.slow");
        this.key.secret().editable(2).group("account");
        this.unseen.editable(2).unlisted();

        // The viewer has level 2, and the predicate marks only mode as pending. unseen is unlisted
        // and gets no row.
        List<Row> rows = SettingsView.rows("mymod", this.spec, 2, s -> s == this.mode);
        assertEquals(List.of("client/on", "client/display.maxFps", "client/display.mode", "client/key"),
                rows.stream().map(Row::id).toList());

        Row on = rows.get(0);
        // With no label given, the title key comes from the mod id, the spec name and the path,
        // and the title text from the setting's name; a setting outside any section is in GENERAL.
        assertEquals(List.of(Kind.SWITCH, true, "config.mymod.client.on", "On", SettingsView.GENERAL, false),
                List.of(on.kind(), on.value(), on.title(), on.titleText(), on.group(), on.locked()));
        Row fps = rows.get(1);
        assertEquals(Kind.NUMBER, fps.kind());
        // fps needs level 3, above the viewer's 2, so its row is locked and hides the value.
        assertNull(fps.value(), "above the viewer's level");
        assertTrue(fps.locked());
        assertEquals(List.of(10.0, 240.0), List.of(fps.min(), fps.max()));
        // The name maxFps is split at its capital into "Max fps". requires names the row id of the
        // switch it depends on, client/on.
        assertEquals(List.of("Max fps", "config.mymod.client.display.maxFps.help", "Frames", "unit.fps", "client/on"),
                List.of(fps.titleText(), fps.help(), fps.helpText(), fps.unit(), fps.requires()));
        assertEquals(List.of("config.mymod.client.display", "Display", "config.mymod.client.display.help", "How it looks"),
                List.of(fps.group(), fps.groupText(), fps.groupHelp(), fps.groupHelpText()));
        Row mode = rows.get(2);
        assertEquals(List.of(Kind.CHOICE, "fast", List.of("fast", "slow"), true),
                List.of(mode.kind(), mode.value(), mode.choices(), mode.pending()));
        assertEquals(List.of("config.mymod.client.display.mode.fast", "label.slow"), mode.choiceLabels());
        // FAST has no label, so its key is derived and its text falls back to the lower-cased
        // constant. SLOW's label has no text of its own, so the key itself is shown.
        assertEquals(List.of("fast", "label.slow"), mode.choiceLabelTexts());
        Row key = rows.get(3);
        assertEquals(List.of(Kind.SECRET, true, "account", "help.account"),
                List.of(key.kind(), key.secretSet(), key.group(), key.groupHelp()));
        // A secret row shows only that a value is set, never the value.
        assertNull(key.value());

        // local lists all five settings, unseen included, and locks each one when the last
        // argument is true; unlike rows, it shows fps's value, 60.
        List<Row> local = SettingsView.local("mymod", this.spec, true);
        assertEquals(5, local.size());
        assertTrue(local.stream().allMatch(Row::locked));
        assertEquals(60, local.get(1).value());
    }

    @Test
    void appliesAChangeTypedOnTheScreen() {
        this.fps.editable(3).check(v -> v % 2 == 0 ? null : SettingsView.text("mymod.even", v));

        // Level 2 is below fps's level 3 and gets NEEDS_LEVEL. At level 3 the spaces around 100
        // are trimmed and the value is set.
        assertEquals(SettingsView.NEEDS_LEVEL, SettingsView.change(this.fps, "100", 2));
        assertNull(SettingsView.change(this.fps, " 100 ", 3));
        assertEquals(100, this.fps.get());
        // 500 is above 240, so the refusal is RANGE with the bounds as text. 101 is in range but
        // odd, so the check's own key and argument come back instead.
        assertEquals(new Words(SettingsView.RANGE, List.of("10", "240"), ""),
                SettingsView.words(SettingsView.change(this.fps, "500", 4)));
        assertEquals(new Words("mymod.even", List.of("101"), ""),
                SettingsView.words(SettingsView.change(this.fps, "101", 4)));
        // "many" is not a number and the value stays 100. An enum is matched from "SLOW" and set.
        assertEquals(SettingsView.NOT_A_VALUE, SettingsView.change(this.fps, "many", 4));
        assertEquals(100, this.fps.get());
        assertNull(SettingsView.change(this.mode, "SLOW", 4));
        assertEquals(Mode.SLOW, this.mode.get());

        assertEquals(new Words("", List.of(), "a b"), SettingsView.words(SettingsView.literal("a\u001Fb")));
        String warning = SettingsView.marked("hot", NoteKind.WARNING);
        assertEquals(SettingsView.WARNING_SIGN + "hot", warning);
        assertEquals(NoteKind.WARNING, SettingsView.kindOf(warning));
        assertEquals("hot", SettingsView.unmarked(warning));
        // Marking empty text adds no warning sign.
        assertEquals("", SettingsView.marked("", NoteKind.WARNING));
    }

    @Test
    void refusalsNameTheLimitThatWasBroken() {
        ConfigSpec.Builder b = ConfigSpec.builder("limits", Scope.CLIENT);
        StringSetting nick = b.defineText("nick", "", 3);
        StringListSetting list = b.defineList("list", List.of(), 1);
        StringSetting choice = b.defineOneOf("choice", "a", List.of("a", "b"));
        BooleanSetting flag = b.define("flag", false);
        DoubleSetting scale = b.defineInRange("scale", 1.0, 0.5, 2.0);
        b.build();

        assertEquals(new Words(SettingsView.TOO_LONG, List.of("3"), ""),
                SettingsView.words(SettingsView.change(nick, "abcd", 4)));
        assertEquals(new Words(SettingsView.TOO_MANY, List.of("1"), ""),
                SettingsView.words(SettingsView.change(list, List.of("x", "y"), 4)));
        // A string outside its allowed choices and "yes" for a boolean are not values at all. NaN
        // on a decimal is refused as out of range.
        assertEquals(SettingsView.NOT_A_VALUE, SettingsView.change(choice, "z", 4));
        assertEquals(SettingsView.NOT_A_VALUE, SettingsView.change(flag, "yes", 4));
        assertEquals(new Words(SettingsView.RANGE, List.of("0.5", "2.0"), ""),
                SettingsView.words(SettingsView.change(scale, "NaN", 4)));
        // Spaces around the word are trimmed and "True" is taken regardless of case.
        assertNull(SettingsView.change(flag, " True ", 4));
        assertTrue(flag.get());
    }

    @Test
    void aRuleSeesOnlyValuesTheTypeAllows() {
        this.fps.check(v -> "no");
        // 5 is below 10 and is refused as out of range before the rule runs. 50 reaches the rule,
        // which returns "no".
        assertEquals("out of range", this.fps.inGameProblem(5));
        assertEquals("no", this.fps.inGameProblem(50));
        assertThrows(IllegalArgumentException.class, () -> this.fps.set(5));
        // Labelling a value the type refuses throws, just as setting it does.
        assertThrows(IllegalArgumentException.class, () -> this.fps.label(5, "five"));
    }
}
