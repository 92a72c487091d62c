/*
 * Tests the config spec end to end against real files in a temporary folder: defaults are written
 * on first load, an old file is repaired through aliases and retired paths, refused and null nodes
 * are written back as found, unreadable text blocks saving, and a server snapshot is applied over
 * local values without being saved. Most tests build a spec, write AON text by hand, call load
 * through the helper below, and then check the LoadReport lists, the setting values and the tree
 * read back from disk. The warnings list is shared by every load in a test, so a test can assert
 * that no warning was raised.
 */
package dev.calbevel.armalib.core.config;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.*;

class ConfigSpecTest {
    enum Mode { FAST, SLOW }

    @TempDir
    Path dir;
    /**
     * Collects each warning from every load this test makes, so a test can assert afterwards that
     * none came.
     */
    final List<String> warnings = new ArrayList<>();

    /**
     * Covers each kind of setting the tests save and reload: a boolean, a whole number and a
     * decimal inside the pushed "limits" section, a string holding quotes and a backslash, an enum
     * and a list. Each call builds a fresh spec, so a second call can load what the first one
     * saved.
     */
    static ConfigSpec demo() {
        ConfigSpec.Builder b = ConfigSpec.builder("demo", Scope.CLIENT);
        b.define("enabled", true, "Turns it on");
        b.push("limits", "Limits of things");
        b.defineInRange("count", 5, 1, 10, "How many");
        b.defineInRange("scale", 1.5, 0.0, 4.0);
        b.pop();
        b.define("name", "say \"hi\" C:\\dir");
        b.defineEnum("mode", Mode.FAST);
        b.defineList("tags", List.of("a", "b"));
        return b.build();
    }

    /**
     * Looks a setting up by its dotted path, so "limits.count" becomes ["limits", "count"]. The
     * cast is unchecked, so a wrong type parameter only fails later, where the value is used.
     */
    @SuppressWarnings("unchecked")
    static <T> Setting<T> at(ConfigSpec spec, String path) {
        return (Setting<T>) spec.find(List.of(path.split("\\.")));
    }

    /**
     * Loads the spec from the file named after the spec in the temp folder, and sends warnings to
     * the shared list.
     */
    ConfigSpec.LoadReport load(ConfigSpec spec) {
        return spec.load(AonFileStorage.in(this.dir, spec), this.warnings::add);
    }

    /**
     * Reads the stored tree back without touching the spec, so a test can check exactly what a
     * save or a repair wrote.
     */
    Map<String, Object> onDisk(ConfigSpec spec) throws IOException {
        return AonFileStorage.in(this.dir, spec).read();
    }

    @Test
    void keepsAConfigInAFileAndLoadsItBack() throws IOException {
        ConfigSpec spec = demo();
        ConfigSpec.LoadReport report = load(spec);
        assertTrue(report.created() && report.written());
        String text = Files.readString(this.dir.resolve("demo.aon"));
        // The written file indents four spaces for each level and puts the section's comment above
        // it; above each setting it puts the comment given, then a line built from the range and
        // the default.
        assertTrue(text.contains("    # Limits of things\n    limits = {\n        # How many\n"
                + "        # Accepts a whole number from 1 to 10. Default: 5.\n        count = 5\n"), text);
        // Quotes and backslashes in a string are escaped, so say "hi" C:\dir is stored as "say
        // \"hi\" C:\\dir".
        assertTrue(text.contains("name = \"say \\\"hi\\\" C:\\\\dir\""), text);

        at(spec, "limits.count").set(7);
        at(spec, "limits.scale").set(2.25);
        at(spec, "mode").set(Mode.SLOW);
        at(spec, "tags").set(List.of("x"));
        spec.save(AonFileStorage.in(this.dir, spec));

        // A fresh spec loads what the first one saved; equal local trees show every changed value,
        // including the enum and the list, survived the round trip.
        ConfigSpec again = demo();
        ConfigSpec.LoadReport back = load(again);
        assertEquals(List.of(), back.refused());
        assertEquals(List.of(), back.missing());
        assertEquals(List.of(), back.unknown());
        assertEquals(7, at(again, "limits.count").get());
        assertEquals(spec.localTree(), again.localTree());
        assertEquals(List.of(), this.warnings);
    }

    @Test
    void repairsAnOldFileOnLoad() throws IOException {
        // Retiring "gone.flag" marks that stored path as one to drop, and the alias lets a value
        // stored under player.name be taken up by name.
        ConfigSpec.Builder b = ConfigSpec.builder("repair", Scope.CLIENT).retire("gone.flag");
        StringSetting name = b.define("name", "anon");
        name.alias("player.name");
        b.defineInRange("count", 5, 1, 10);
        ConfigSpec spec = b.build();
        Files.writeString(this.dir.resolve("repair.aon"),
                "{\n player = { name = \"bob\" }\n gone = { flag = true }\n extra = \"kept\"\n}\n");

        ConfigSpec.LoadReport report = load(spec);
        assertEquals("bob", name.get());
        assertEquals(List.of("player.name -> name"), report.migrated());
        // name counts as missing because nothing sits under its own path, even though its alias
        // supplied "bob". count has no value anywhere and takes its default of 5.
        assertEquals(List.of("name", "count"), report.missing());
        assertEquals(List.of("extra"), report.unknown());
        assertTrue(report.written());
        // The repaired file keeps the unknown "extra" node, moves bob to name, adds count and
        // drops both the retired gone.flag and the emptied player section.
        assertEquals(Map.of("name", "bob", "count", 5, "extra", "kept"), onDisk(spec));

        // Only a retired node differs from a complete file here, and that alone makes the load
        // write the file back.
        Files.writeString(this.dir.resolve("repair.aon"), "{ name = \"bob\", count = 5, gone = { flag = 1 } }");
        assertTrue(load(spec).written(), "a retired path alone is reason to write back");
        assertEquals(Map.of("name", "bob", "count", 5), onDisk(spec));
    }

    @Test
    void aRefusedNodeIsWrittenBackAsFoundUntilSetReplacesIt() throws IOException {
        ConfigSpec.Builder b = ConfigSpec.builder("refused", Scope.CLIENT);
        IntSetting count = b.defineInRange("count", 5, 1, 10);
        b.define("extra", false);
        ConfigSpec spec = b.build();
        Files.writeString(this.dir.resolve("refused.aon"), "{ count = 99 }");

        // 99 lies outside 1 to 10, so count falls back to 5. Because a refusal was made, the file
        // is left as it is, even though extra is missing.
        ConfigSpec.LoadReport report = load(spec);
        assertEquals(5, count.get());
        assertEquals(List.of("count is 99 (a number), expected a whole number from 1 to 10 (out of range);"
                + " using the default, 5"), report.refused());
        assertFalse(report.written(), "a refusal leaves the file as it is, though extra is missing");
        assertEquals("{ count = 99 }", Files.readString(this.dir.resolve("refused.aon")));

        // Until set replaces it, a save writes the refused 99 back as found. Once count is set to
        // 6, the new value is stored instead.
        spec.save(AonFileStorage.in(this.dir, spec));
        assertEquals(99, onDisk(spec).get("count"));
        count.set(6);
        spec.save(AonFileStorage.in(this.dir, spec));
        assertEquals(6, onDisk(spec).get("count"));

        // A storage stub whose tree maps both paths to null. The stub's write does nothing, so
        // only the spec's own state is under test.
        Map<String, Object> nulls = new HashMap<>();
        nulls.put("count", null);
        nulls.put("extra", null);
        ConfigStorage held = new ConfigStorage() {
            public Map<String, Object> read() { return nulls; }
            public void write(Map<String, Object> tree, Function<List<String>, List<String>> c) {}
            public String location() { return "held"; }
        };
        // A null node is reported as missing and each setting falls back to its default. Yet the
        // null is kept as found: after count is set to 7, the local tree holds 7 for count and
        // still holds a null under extra.
        assertEquals(List.of("count is missing; using the default, 5", "extra is missing; using the default, false"),
                spec.load(held, this.warnings::add).refused());
        count.set(7);
        Map<String, Object> tree = spec.localTree();
        assertEquals(7, tree.get("count"));
        assertTrue(tree.containsKey("extra") && tree.get("extra") == null, "the null node is kept as found");
    }

    @Test
    void aValueInASectionsPlaceIsReportedAndReplacedOnSave() throws IOException {
        ConfigSpec.Builder b = ConfigSpec.builder("blocked", Scope.CLIENT);
        b.push("display").defineInRange("size", 2, 1, 3);
        ConfigSpec spec = b.pop().build();
        // A plain value, 3, sits where the display section should be. size is refused and keeps
        // its default of 2, and "display" is not reported as unknown; the save then replaces it
        // with a real section.
        Files.writeString(this.dir.resolve("blocked.aon"), "{ display = 3 }");

        ConfigSpec.LoadReport report = load(spec);
        assertEquals(List.of("display.size is under display, which is not a section; using the default, 2"),
                report.refused());
        assertEquals(List.of(), report.unknown());
        spec.save(AonFileStorage.in(this.dir, spec));
        assertEquals(Map.of("display", Map.of("size", 2)), onDisk(spec));
    }

    @Test
    void anAliasCarriesAConvertedValueAndARefusedOneStaysUnknown() throws IOException {
        ConfigSpec.Builder b = ConfigSpec.builder("aliases", Scope.CLIENT);
        IntSetting count = b.defineInRange("count", 5, 1, 10);
        // The converter divides the old percent by ten, so a stored 80 becomes 8, which lies
        // inside 1 to 10 and is taken. Without conversion, old_size's 9 is out of 1 to 3, so size
        // keeps 2 and old_size stays in the file as unknown.
        count.alias("percent", v -> (Integer) v / 10);
        IntSetting size = b.defineInRange("size", 2, 1, 3);
        size.alias("old_size");
        ConfigSpec spec = b.build();
        Files.writeString(this.dir.resolve("aliases.aon"), "{ percent = 80, old_size = 9 }");

        ConfigSpec.LoadReport report = load(spec);
        assertEquals(8, count.get());
        assertEquals(2, size.get());
        assertEquals(List.of("percent -> count"), report.migrated());
        assertEquals(List.of("old_size is 9 (a number), expected a whole number from 1 to 3 (out of range);"
                + " using the default of size, 2"), report.refused());
        assertEquals(List.of("old_size"), report.unknown());
        // The refusal of old_size keeps the file from being written back, even though percent was
        // migrated.
        assertFalse(report.written());
    }

    /**
     * Each build here fails because two paths overlap: a retired path that is also a live section,
     * an alias running through another setting, a section pushed over a value, and a dot inside a
     * single name.
     */
    @Test
    void overlappingPathsAreRefusedWhenDefined() {
        ConfigSpec.Builder retired = ConfigSpec.builder("a", Scope.CLIENT).retire("limits");
        retired.push("limits").defineInRange("count", 1, 0, 2);
        assertThrows(IllegalArgumentException.class, retired.pop()::build);

        ConfigSpec.Builder aliased = ConfigSpec.builder("b", Scope.CLIENT);
        aliased.define("x", true).alias("y.z");
        aliased.define("y", false);
        assertThrows(IllegalArgumentException.class, aliased::build);

        ConfigSpec.Builder nested = ConfigSpec.builder("c", Scope.CLIENT);
        nested.define("a", true);
        assertThrows(IllegalArgumentException.class, () -> nested.push("a").define("b", true));
        assertThrows(IllegalArgumentException.class, () -> ConfigSpec.builder("c", Scope.CLIENT).define("a.b", true));
    }

    @Test
    void anIntSettingTakesWholeNumbersWithinIntOnly() throws IOException {
        IntSetting count = ConfigSpec.builder("n", Scope.CLIENT).defineInRange("count", 5, 1, 10);
        // 2.5 is not whole, and three billion is whole but above Integer.MAX_VALUE, so both are
        // refused. A BigDecimal of 4.00 and a long of 3 are taken as ints.
        assertFalse(count.parse(2.5).accepted());
        assertFalse(count.parse(3_000_000_000L).accepted());
        assertEquals(4, count.parse(new BigDecimal("4.00")).value());
        assertEquals(3, count.parse(3L).value());

        ConfigSpec spec = demo();
        Files.writeString(this.dir.resolve("demo.aon"), "{ limits = { count = 2.0 } }");
        // Read from a file, 2.0 is refused even though it equals a whole number; the message has
        // no "out of range" because 2 lies within 1 to 10.
        assertEquals(List.of("limits.count is 2.0 (a number), expected a whole number from 1 to 10;"
                + " using the default, 5"), load(spec).refused());
    }

    @Test
    void anUnreadableFileKeepsDefaultsAndRefusesSavingUntilDiscarded() throws IOException {
        ConfigSpec spec = demo();
        Path file = this.dir.resolve("demo.aon");
        String broken = "{\n    limits = { count = 7 }\n    name \"x\"\n}\n";
        Files.writeString(file, broken);

        ConfigSpec.LoadReport report = load(spec);
        assertTrue(report.unreadable().startsWith("Line 3, column 10: expected '='"), report.unreadable());
        assertTrue(spec.isUnreadable());
        assertEquals(5, at(spec, "limits.count").get());
        // While the spec is marked unreadable, a save throws and the broken text stays byte for
        // byte. Settings keep their defaults, so count is 5 and not the file's 7.
        assertThrows(UnreadableConfigException.class, () -> spec.save(AonFileStorage.in(this.dir, spec)));
        assertEquals(broken, Files.readString(file));

        // After the unreadable mark is discarded, a save overwrites the file with the spec's
        // defaults.
        spec.discardUnreadable();
        spec.save(AonFileStorage.in(this.dir, spec));
        assertEquals(demo().localTree(), onDisk(spec));
    }

    @Test
    void takesTheServersSnapshotWithoutSavingItOrSyncingSecrets() throws IOException {
        ConfigSpec.Builder b = ConfigSpec.builder("server", Scope.SERVER);
        IntSetting count = b.defineInRange("count", 5, 1, 10);
        b.define("token", "").secret();
        ConfigSpec spec = b.build();
        // A one-element array, because a lambda can only change state it holds by reference.
        int[] heard = {0};
        spec.onChange(() -> heard[0]++);
        load(spec);

        // applyRemote returns the refusals and here there are none. count takes the server's 8,
        // but syncedTree leaves out the secret token, while effectiveTree includes it.
        assertEquals(List.of(), spec.applyRemote(Map.of("count", 8, "token", "s3cret")));
        assertEquals(8, count.get());
        assertTrue(spec.hasRemote());
        assertEquals(Map.of("count", 8), spec.syncedTree());
        assertEquals(Map.of("count", 8, "token", "s3cret"), spec.effectiveTree());
        spec.save(AonFileStorage.in(this.dir, spec));
        // The save stores only local values, so the server's 8 and its token stay off the disk.
        assertEquals(Map.of("count", 5, "token", ""), onDisk(spec));

        spec.clearRemote();
        assertFalse(spec.hasRemote());
        assertEquals(5, count.get());
        // One notice for each of the load, the applied snapshot, the save and clearRemote.
        assertEquals(4, heard[0], "load, apply, save and clear");
        // demo() is a CLIENT spec, and applying a snapshot to it throws.
        assertThrows(IllegalStateException.class, () -> demo().applyRemote(Map.of()));
    }

    @Test
    void eachSnapshotReplacesTheLastAndARefusedValueIsLeftUnset() {
        ConfigSpec.Builder b = ConfigSpec.builder("server", Scope.SERVER);
        IntSetting count = b.defineInRange("count", 5, 1, 10);
        IntSetting size = b.defineInRange("size", 2, 1, 3);
        ConfigSpec spec = b.build();
        spec.applyRemote(Map.of("count", 8, "size", 3));

        // The second snapshot replaces the first, not merging with it: its count of 99 is refused
        // and it has no size, so neither setting is left remote.
        assertEquals(List.of("count from the server is 99 (a number), expected a whole number from 1 to 10"
                + " (out of range)"), spec.applyRemote(Map.of("count", 99)));
        assertFalse(count.isRemote());
        assertFalse(size.isRemote());
        int[] heard = {0};
        spec.onChange(() -> heard[0]++);
        // Nothing is remote any more, so clearing fires no change listener.
        spec.clearRemote();
        assertEquals(0, heard[0], "nothing was cleared");
    }
}
