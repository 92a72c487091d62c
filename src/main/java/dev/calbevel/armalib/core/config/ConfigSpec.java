/*
 * Describes one config as a fixed list of typed settings and moves their values between a nested
 * String-keyed tree and those settings. The Builder validates names and rejects duplicate or
 * overlapping paths; the constructor then rejects overlapping aliases and links each setting to
 * the spec. load resets every setting, reads a tree from a ConfigStorage, fills settings by path
 * or through an alias, and remembers refused nodes and unclaimed entries in volatile fields that
 * are replaced wholesale. localTree and save rebuild the file from those fields, while applyRemote
 * and clearRemote manage server values. Changes reach the registered listeners through changed().
 */
package dev.calbevel.armalib.core.config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/**
 * The settings of one config: a fixed, ordered, defaulted list, built once through {@link #builder(String, Scope)}.
 * {@link #load(ConfigStorage, Consumer)} reads the local file, {@link #save(ConfigStorage)} writes it back, keeping
 * unknown and refused nodes as they were found, and {@link #applyRemote(Map)} applies a snapshot from the server.
 */
public final class ConfigSpec {
    /**
     * The config name becomes a file name in AonFileStorage.in, so "general" gives general.aon.
     */
    private static final Pattern NAME = Pattern.compile("[a-z0-9_.-]+");
    /**
     * One path segment with no dot, so splitting a dotted path on "." always yields the segments
     * back, as retire relies on.
     */
    private static final Pattern KEY = Pattern.compile("[A-Za-z0-9_]+");

    private final String name;
    private final Scope scope;
    private final List<Setting<?>> settings;
    /** Section path to the comment lines written above it. */
    private final Map<List<String>, List<String>> sectionComments;
    /** Paths of settings that no longer exist; values found there are dropped. */
    private final Set<List<String>> retired;
    /** Group name to its help text. */
    private final Map<String, String> groupHelp;
    /**
     * Copy-on-write, so a listener can register, even from inside another listener, while
     * changed() iterates.
     */
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    /**
     * Tree entries no setting claimed in the last local load. Kept verbatim and written back. Replaced wholesale.
     */
    private volatile Map<String, Object> unknown = Map.of();
    /**
     * Filled by the last local load: the on-disk value of every present setting that was refused. These nodes are
     * what the next save writes back for those settings, until {@link #forgetRefused(List)} drops one.
     */
    private volatile Map<List<String>, Object> refusedRaw = Map.of();
    /**
     * Whether the last local load could not read the file. Saves are refused while set, so the file is not
     * overwritten; cleared at the start of every load and by {@link #discardUnreadable()}.
     */
    private volatile boolean unreadable;

    /**
     * Only build calls this, after its own checks; every collection is copied into an immutable
     * one, so the spec never shares the Builder's mutable lists.
     */
    private ConfigSpec(String name, Scope scope, List<Setting<?>> settings, Map<List<String>, List<String>> comments,
                       Set<List<String>> retired, Map<String, String> groupHelp) {
        this.name = name;
        this.scope = scope;
        this.settings = List.copyOf(settings);
        this.sectionComments = Map.copyOf(comments);
        this.retired = Set.copyOf(retired);
        this.groupHelp = Map.copyOf(groupHelp);
        // An alias may not equal, lie under or contain any setting path, its own included, or one
        // value would be claimed both as a setting and as the alias. With setting a.b, alias a has
        // shared 1 and [a] equals [a], so it throws; alias c.d beside setting c.e compares [c,d]
        // with [c,e] and passes.
        for (Setting<?> setting : this.settings) {
            for (Setting.Alias alias : setting.aliases()) {
                for (Setting<?> other : this.settings) {
                    List<String> p = other.path();
                    int shared = Math.min(p.size(), alias.path().size());
                    if (p.subList(0, shared).equals(alias.path().subList(0, shared))) {
                        throw new IllegalArgumentException(setting.pathString() + " is aliased to " + String.join(".", alias.path())
                                + ", which is or overlaps " + other.pathString());
                    }
                }
            }
            // Links the setting back to this spec once its aliases have passed the check.
            setting.spec = this;
        }
    }

    /** Starts defining a config. */
    public static Builder builder(String name, Scope scope) {
        return new Builder(name, scope);
    }

    public String name() {
        return this.name;
    }

    public Scope scope() {
        return this.scope;
    }

    /** Every setting in definition order, which is also the file order. */
    public List<Setting<?>> settings() {
        return this.settings;
    }

    /** The section's comment lines, or empty. */
    public List<String> sectionComment(List<String> path) {
        return this.sectionComments.getOrDefault(path, List.of());
    }

    /** The help text for a group, or null if none was given. */
    public String groupHelp(String group) {
        return this.groupHelp.get(group);
    }

    /** The setting at a path, or null. A linear scan. */
    public Setting<?> find(List<String> path) {
        // Called for every key that unknownKeys visits and for every path commented on during a
        // write, so each call costs one pass over all settings.
        for (Setting<?> setting : this.settings) {
            if (setting.path().equals(path)) {
                return setting;
            }
        }
        return null;
    }

    /** Runs after the spec changed: on every load, save, remote apply and remote clear that changed something. */
    public void onChange(Runnable listener) {
        // A null listener is refused here instead of failing later inside changed().
        this.listeners.add(Objects.requireNonNull(listener));
    }

    void changed() {
        // Runs synchronously on the calling thread in registration order; an exception from a
        // listener stops the rest and propagates to the caller of load, save or applyRemote.
        for (Runnable listener : this.listeners) {
            listener.run();
        }
    }

    /**
     * Reads the local copy from {@code storage}. Every setting is reset first. An unreadable file leaves every
     * setting at its default, blocks saving and is never written. A present value that is refused keeps the
     * default and is reported through {@code warn}; its node is kept for the next save. Missing settings are
     * migrated from their aliases where possible; unknown nodes are kept and reported. If nothing was refused and
     * the file was absent, held retired paths or lacked settings, it is written back.
     */
    public LoadReport load(ConfigStorage storage, Consumer<String> warn) {
        // Cleared first, so a successful read lifts an earlier unreadable state and no refused
        // node from the last load survives.
        this.unreadable = false;
        this.refusedRaw = Map.of();
        Map<String, Object> tree;
        boolean created;
        try {
            // A null tree is treated as an absent file.
            tree = storage.read();
            created = tree == null;
        } catch (ConfigFormatException e) {
            this.unreadable = true;
            // Every setting falls back to its default and nothing is written; unknown keeps
            // whatever the previous successful load found.
            this.settings.forEach(Setting::reset);
            warn.accept("Config " + storage.location() + " could not be read, so every setting uses its default"
                    + " until it is fixed; the file is left as it is. " + e.getMessage());
            changed();
            // The failure message goes into LoadReport.unreadable; created and written are false
            // and every list is empty.
            return new LoadReport(false, false, List.of(), List.of(), List.of(), List.of(), e.getMessage());
        } catch (IOException e) {
            this.unreadable = true;
            this.settings.forEach(Setting::reset);
            warn.accept("Config " + storage.location() + " could not be read (" + e + "), so every setting uses its default");
            changed();
            return new LoadReport(false, false, List.of(), List.of(), List.of(), List.of(), String.valueOf(e));
        }

        List<String> refused = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        List<String> migrated = new ArrayList<>();
        // Alias and retired paths taken from the tree, so that unknownKeys does not also keep
        // them.
        Set<List<String>> consumed = new LinkedHashSet<>();
        // Raw nodes of refused settings, in setting order; this map becomes refusedRaw.
        Map<List<String>, Object> kept = new LinkedHashMap<>();
        // With no tree, every setting stays at its default and none counts as missing; created
        // alone triggers the write-back.
        for (Setting<?> setting : this.settings) {
            setting.reset();
            if (tree == null) {
                continue;
            }
            // A scalar where a section should be, as with a = 5 for setting a.b.c, blocks the
            // path. That value is kept neither as refused nor as unknown, because unknownKeys
            // drops scalars at section places, so the next save replaces it with the section.
            Lookup found = lookup(tree, setting.path());
            if (found.blockedBy != null) {
                String line = setting.pathString() + " is under " + found.blockedBy + ", which is not a section;"
                        + " using the default, " + defaultText(setting);
                refused.add(line);
                warn.accept("Config " + storage.location() + ": " + line);
                continue;
            }
            // Counted as missing even when an alias supplies the value, so a successful migration
            // still leads to a write-back that stores the value at its new path.
            if (!found.present) {
                missing.add(setting.pathString());
                migrate(setting, tree, consumed, migrated, refused, warn, storage);
                continue;
            }
            // setLocalFrom returns null on success or a description of the refusal; the setting
            // then keeps the default that reset gave it.
            String problem = setting.setLocalFrom(found.value);
            if (problem != null) {
                String line = setting.pathString() + " is " + problem + "; using the default, " + defaultText(setting);
                refused.add(line);
                // The raw node is kept, so a later save writes back the node as found rather than
                // the default.
                kept.put(setting.path(), found.value);
                warn.accept("Config " + storage.location() + ": " + line);
            }
        }
        // Replaced in one assignment, so localTree, reading the volatile field, sees either the
        // old map or the new one, never a partial one.
        this.refusedRaw = Collections.unmodifiableMap(kept);

        boolean dropped = false;
        // A retired path present in the file is consumed, which leaves it out of the unknown
        // entries and, through dropped, causes a write-back without it.
        for (List<String> old : this.retired) {
            if (tree != null && lookup(tree, old).present) {
                consumed.add(old);
                dropped = true;
            }
        }
        // Computed after the setting and retired passes, because it depends on every path they
        // consumed.
        Map<String, Object> extra = tree == null ? Map.of() : unknownKeys(tree, List.of(), consumed);
        this.unknown = extra;
        List<String> unknownPaths = new ArrayList<>();
        // Unknown leaves are flattened into dotted paths for the single warning, so {old:{x:1}}
        // reports old.x.
        flatten(extra, "", unknownPaths);
        if (!unknownPaths.isEmpty()) {
            warn.accept("Config " + storage.location() + ": " + String.join(", ", unknownPaths)
                    + (unknownPaths.size() == 1 ? " is" : " are") + " not a setting of this version; kept as written");
        }

        boolean written = false;
        // Any refusal, including a blocked path or a refused alias, leaves the file untouched even
        // when settings are missing or retired paths are present.
        if (refused.isEmpty() && (created || dropped || !missing.isEmpty())) {
            try {
                write(storage);
                written = true;
            } catch (IOException e) {
                // A failed write-back is only warned about; the load still completes, with written
                // false.
                warn.accept("Config " + storage.location() + " could not be written: " + e);
            }
        }
        // Listeners run after every completed load, whether or not any value differs from before.
        changed();
        return new LoadReport(created, written, List.copyOf(refused), List.copyOf(missing), List.copyOf(unknownPaths),
                List.copyOf(migrated), null);
    }

    /** Applies {@code setting}'s first present alias from the tree, recording what carried over and what did not. */
    private void migrate(Setting<?> setting, Map<String, Object> tree, Set<List<String>> consumed, List<String> migrated,
                         List<String> refused, Consumer<String> warn, ConfigStorage storage) {
        // Aliases are tried in declaration order, and the first one present in the tree decides
        // whatever its outcome; later aliases stay unconsumed, so they are reported and kept as
        // unknown.
        for (Setting.Alias alias : setting.aliases()) {
            Lookup old = lookup(tree, alias.path());
            if (!old.present) {
                continue;
            }
            String from = String.join(".", alias.path());
            // carry converts the old node to the new shape; a null result drops the old value,
            // which is consumed and so no longer kept, while the setting stays at its default.
            Object carried = alias.carry().apply(old.value);
            if (carried == null) {
                consumed.add(alias.path());
                return;
            }
            String problem = setting.setLocalFrom(carried);
            // A refused carried value leaves the alias unconsumed, so the old node survives as
            // unknown, and the refusal blocks the write-back.
            if (problem != null) {
                String line = from + " is " + problem + "; using the default of " + setting.pathString()
                        + ", " + defaultText(setting);
                refused.add(line);
                warn.accept("Config " + storage.location() + ": " + line);
                return;
            }
            consumed.add(alias.path());
            migrated.add(from + " -> " + setting.pathString());
            return;
        }
    }

    /** Whether the last {@link #load(ConfigStorage, Consumer)} could not read the local file; saving is refused. */
    public boolean isUnreadable() {
        return this.unreadable;
    }

    /** Forgets the "file is unreadable" state so the next save overwrites the file with the current values. */
    public void discardUnreadable() {
        this.unreadable = false;
    }

    /** Drops the kept on-disk node of a refused setting, so the next save writes the setting's own value. */
    void forgetRefused(List<String> path) {
        // Copied and replaced rather than edited in place, because refusedRaw holds an immutable
        // map that localTree may be reading at the same moment.
        if (this.refusedRaw.containsKey(path)) {
            Map<List<String>, Object> rest = new LinkedHashMap<>(this.refusedRaw);
            rest.remove(path);
            this.refusedRaw = Collections.unmodifiableMap(rest);
        }
    }

    /**
     * Writes {@link #localTree()} to {@code storage}. Throws {@link UnreadableConfigException} while the local file
     * is unreadable, so the file is not overwritten.
     */
    public void save(ConfigStorage storage) throws IOException {
        if (this.unreadable) {
            throw new UnreadableConfigException(storage.location() + " could not be read, so it is not"
                    + " overwritten; fix the file and reload, or reset it");
        }
        // Listeners run only after a successful write; an IOException from the storage skips them.
        write(storage);
        changed();
    }

    /** Writes {@link #localTree()} with the comments from {@link #commentFor(List)}. */
    private void write(ConfigStorage storage) throws IOException {
        // The storage asks commentFor for each path while it writes, so every setting and
        // commented section gets its lines.
        storage.write(localTree(), this::commentFor);
    }

    /**
     * The local copy: every setting's local value, or its kept on-disk node where it was refused, plus the unknown
     * nodes merged in.
     */
    public Map<String, Object> localTree() {
        // Setting order decides key order because put appends to LinkedHashMaps; unknown entries
        // land after the settings of whatever section they join.
        Map<String, Object> tree = new LinkedHashMap<>();
        Map<List<String>, Object> raw = this.refusedRaw;
        for (Setting<?> setting : this.settings) {
            // A kept refused node wins over the setting's own value until forgetRefused drops it.
            put(tree, setting.path(), raw.containsKey(setting.path()) ? raw.get(setting.path()) : setting.storeLocal());
        }
        // Unknown entries only fill gaps: where a setting already holds a key, mergeMissing leaves
        // it in place and merges only where both sides are compounds.
        mergeMissing(tree, this.unknown);
        return tree;
    }

    /** Every setting's current value, secrets included. */
    public Map<String, Object> effectiveTree() {
        Map<String, Object> tree = new LinkedHashMap<>();
        for (Setting<?> setting : this.settings) {
            // Unlike localTree, this ignores refused nodes and unknown entries and stores what get
            // returns.
            put(tree, setting.path(), storeEffective(setting));
        }
        return tree;
    }

    /** Every setting's current value as nested compounds, without secrets. */
    public Map<String, Object> syncedTree() {
        Map<String, Object> tree = new LinkedHashMap<>();
        for (Setting<?> setting : this.settings) {
            // Secret settings are left out entirely, so a section holding only secrets does not
            // appear at all.
            if (!setting.isSecret()) {
                put(tree, setting.path(), storeEffective(setting));
            }
        }
        return tree;
    }

    /**
     * The type parameter captures the wildcard of Setting<?>, so the value from get can be handed
     * back to store with matching types.
     */
    private static <T> Object storeEffective(Setting<T> setting) {
        return setting.store(setting.get());
    }

    /**
     * The comment lines written above a path: a section's comment, or a setting's comment followed by what it
     * accepts and its default.
     */
    List<String> commentFor(List<String> path) {
        // A path that is neither a setting nor a commented section yields an empty list.
        Setting<?> setting = find(path);
        if (setting == null) {
            return commentLines(sectionComment(path));
        }
        List<String> lines = commentLines(setting.comment());
        // Every setting gets this last line even without a comment of its own; a string setting
        // defaulting to on ends with Default: "on".
        lines.add("Accepts " + oneLine(setting.expected()) + ". Default: " + oneLine(defaultForComment(setting)) + ".");
        return lines;
    }

    private static List<String> commentLines(List<String> comment) {
        List<String> out = new ArrayList<>();
        for (String line : comment) {
            // \R splits on any line break and the -1 limit keeps trailing empty pieces, so "a\nb"
            // gives two lines and "a\n" gives "a" and an empty line.
            out.addAll(List.of(line.split("\\R", -1)));
        }
        return out;
    }

    private static <T> String defaultForComment(Setting<T> setting) {
        // Strings, alone or in a list, are shown quoted.
        T value = setting.defaultValue();
        if (value instanceof String s) {
            return "\"" + s + "\"";
        }
        if (value instanceof List<?> list) {
            // Each element is quoted, then the list's toString adds brackets and commas, so [x, y]
            // is shown as ["x", "y"].
            return list.stream().map(v -> "\"" + v + "\"").toList().toString();
        }
        // Other types use the setting's own format, as warnings do through defaultText.
        return setting.format(value);
    }

    /** Escapes backslashes and line breaks so the text stays on one comment line. */
    private static String oneLine(String text) {
        // Backslashes are escaped first, or the backslash added for a line break would be doubled;
        // a real break between a and b becomes the four characters a, backslash, n, b.
        return text.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
    }

    private static <T> String defaultText(Setting<T> setting) {
        // Unquoted, for warning messages, unlike defaultForComment.
        return setting.format(setting.defaultValue());
    }

    /**
     * Applies the server's snapshot for this config, replacing every earlier remote value. Refused values are left
     * unset and their messages returned. Only {@link Scope#SERVER} configs accept a snapshot.
     */
    public List<String> applyRemote(Map<String, Object> tree) {
        if (this.scope != Scope.SERVER) {
            throw new IllegalStateException(this.name + " is " + this.scope + "; only SERVER settings come from the server");
        }
        List<String> refused = new ArrayList<>();
        for (Setting<?> setting : this.settings) {
            // Clearing first makes the snapshot complete: a setting that is absent from it, or
            // refused, ends with no remote value.
            setting.setRemote(null);
            Lookup found = lookup(tree, setting.path());
            if (!found.present) {
                continue;
            }
            String problem = setting.setRemoteFrom(found.value);
            if (problem != null) {
                refused.add(setting.pathString() + " from the server is " + problem);
            }
        }
        // Listeners run on every apply, even when the snapshot matches what was there before.
        changed();
        return refused;
    }

    /** Drops every server override. */
    public void clearRemote() {
        // Checked before clearing, so listeners fire only if some setting actually lost a remote
        // value.
        boolean had = hasRemote();
        for (Setting<?> setting : this.settings) {
            setting.setRemote(null);
        }
        if (had) {
            changed();
        }
    }

    /** Whether the server has overridden any setting of this spec. */
    public boolean hasRemote() {
        for (Setting<?> setting : this.settings) {
            if (setting.isRemote()) {
                return true;
            }
        }
        return false;
    }

    /** {@code present} false means the path is absent; {@code blockedBy} names the part of it that is not a section. */
    private record Lookup(boolean present, Object value, String blockedBy) {}

    /** Walks a nested tree along a path. */
    private static Lookup lookup(Map<String, Object> tree, List<String> path) {
        Map<?, ?> section = tree;
        // Walks every segment but the last; a missing or null intermediate entry means the path is
        // absent.
        for (int i = 0; i < path.size() - 1; i++) {
            Object next = section.get(path.get(i));
            if (next == null) {
                return new Lookup(false, null, null);
            }
            // A non-compound in the way stops the walk: for path a.b.c and tree {a:{b:7}}, i=1
            // finds 7 and reports a.b as the blocker.
            if (!(next instanceof Map<?, ?> map)) {
                return new Lookup(false, null, String.join(".", path.subList(0, i + 1)));
            }
            section = map;
        }
        String key = path.get(path.size() - 1);
        // containsKey is used, so a key holding null still counts as present, with the value null.
        return section.containsKey(key) ? new Lookup(true, section.get(key), null) : new Lookup(false, null, null);
    }

    private static void put(Map<String, Object> tree, List<String> path, Object value) {
        Map<String, Object> section = tree;
        for (int i = 0; i < path.size() - 1; i++) {
            // Only settings' paths reach here, on a fresh tree, and Builder.add forbids
            // overlapping paths, so an entry at a section key is always a map made on this line.
            section = (Map<String, Object>) section.computeIfAbsent(path.get(i), k -> new LinkedHashMap<>());
        }
        section.put(path.get(path.size() - 1), value);
    }

    /**
     * The entries of {@code tree} that no setting and no consumed path claims. Sections of settings, and compounds
     * holding a consumed path, are searched inside; a non-compound at a section's place is not kept.
     */
    private Map<String, Object> unknownKeys(Map<?, ?> tree, List<String> prefix, Set<List<String>> consumed) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : tree.entrySet()) {
            String key = String.valueOf(entry.getKey());
            List<String> path = append(prefix, key);
            // A key that is a setting or a consumed path is claimed, and nothing under it is kept.
            if (find(path) != null || consumed.contains(path)) {
                continue;
            }
            // Compounds are searched inside only at a setting section or above a consumed path;
            // for setting a.b and tree {a:{b:1,c:2},z:3} this yields {a:{c:2},z:3}, and a compound
            // with nothing left is dropped.
            if (entry.getValue() instanceof Map<?, ?> map && (isSection(path) || holds(consumed, path))) {
                Map<String, Object> inner = unknownKeys(map, path, consumed);
                if (!inner.isEmpty()) {
                    out.put(key, inner);
                }
                continue;
            }
            // A scalar at a section's place is dropped; any other value, including a whole
            // compound that no setting uses, is kept as it is.
            if (!isSection(path)) {
                out.put(key, entry.getValue());
            }
        }
        return out;
    }

    /** Whether a consumed path lies under this section (deeper than it). */
    private static boolean holds(Set<List<String>> consumed, List<String> section) {
        for (List<String> path : consumed) {
            // Strictly deeper; a section that is itself consumed is already handled by the
            // caller's consumed check.
            if (path.size() > section.size() && path.subList(0, section.size()).equals(section)) {
                return true;
            }
        }
        return false;
    }

    private boolean isSection(List<String> path) {
        for (Setting<?> setting : this.settings) {
            List<String> p = setting.path();
            // Strictly longer, so a setting's own path does not count as a section.
            if (p.size() > path.size() && p.subList(0, path.size()).equals(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds entries of {@code from} that {@code into} lacks; where both hold a compound under the same key they merge
     * key by key.
     */
    private static void mergeMissing(Map<String, Object> into, Map<String, Object> from) {
        for (Map.Entry<String, Object> entry : from.entrySet()) {
            Object existing = into.get(entry.getKey());
            // A key absent from into takes the value from the unknown entries unchanged.
            if (existing == null) {
                into.put(entry.getKey(), entry.getValue());
                continue;
            }
            // When either side is not a compound, the value already in into stays and the other is
            // not added.
            if (existing instanceof Map<?, ?> map && entry.getValue() instanceof Map<?, ?> other) {
                mergeMissing((Map<String, Object>) map, (Map<String, Object>) other);
            }
        }
    }

    private static void flatten(Map<?, ?> tree, String prefix, List<String> into) {
        for (Map.Entry<?, ?> entry : tree.entrySet()) {
            String path = prefix + entry.getKey();
            // Compounds become prefixes and leaves become dotted paths; an empty compound adds no
            // path.
            if (entry.getValue() instanceof Map<?, ?> map) {
                flatten(map, path + ".", into);
            } else {
                into.add(path);
            }
        }
    }

    private static List<String> append(List<String> path, String key) {
        List<String> out = new ArrayList<>(path);
        out.add(key);
        // An immutable copy, so paths stay stable when used as map keys and set members.
        return List.copyOf(out);
    }

    /** What a local load did. */
    public record LoadReport(boolean created, boolean written, List<String> refused, List<String> missing, List<String> unknown,
                             List<String> migrated, String unreadable) {}

    /** Defines a config. */
    public static final class Builder {
        private final String name;
        private final Scope scope;
        private final List<Setting<?>> settings = new ArrayList<>();
        private final Map<List<String>, List<String>> sectionComments = new LinkedHashMap<>();
        /**
         * The open sections, outermost first; path() prefixes each new key with them.
         */
        private final List<String> section = new ArrayList<>();
        private final Set<List<String>> retired = new LinkedHashSet<>();
        private final Map<String, String> groupHelp = new LinkedHashMap<>();
        /**
         * Set once by build; add checks it, so no setting joins after the spec exists.
         */
        private boolean built;

        private Builder(String name, Scope scope) {
            // Checked here, so an invalid name fails as soon as definition starts, before any
            // setting is added.
            if (!NAME.matcher(Objects.requireNonNull(name, "name")).matches()) {
                throw new IllegalArgumentException("a config name is lower case letters, digits and _ . -: '" + name + "'");
            }
            this.name = name;
            this.scope = Objects.requireNonNull(scope, "scope");
        }

        /** Opens a nested section: keys defined inside land beneath it until {@link #pop}. */
        public Builder push(String key, String... comment) {
            // path() validates the key and gives its full path before the key is pushed, so the
            // comment is stored under the path of the section being opened.
            List<String> path = path(key);
            this.section.add(key);
            // Without a comment no entry is made and sectionComment gives an empty list; pushing
            // the same section again with a comment replaces the earlier one.
            if (comment.length > 0) {
                this.sectionComments.put(path, List.of(comment));
            }
            return this;
        }

        /** Closes the section last {@link #push pushed}. */
        public Builder pop() {
            if (this.section.isEmpty()) {
                throw new IllegalStateException("pop without push");
            }
            this.section.remove(this.section.size() - 1);
            return this;
        }

        public BooleanSetting define(String key, boolean defaultValue, String... comment) {
            return add(new BooleanSetting(path(key), defaultValue, List.of(comment)));
        }

        public IntSetting defineInRange(String key, int defaultValue, int min, int max, String... comment) {
            return add(new IntSetting(path(key), defaultValue, min, max, List.of(comment)));
        }

        public DoubleSetting defineInRange(String key, double defaultValue, double min, double max, String... comment) {
            return add(new DoubleSetting(path(key), defaultValue, min, max, List.of(comment)));
        }

        public StringSetting define(String key, String defaultValue, String... comment) {
            // The plain form passes no allowed values and the largest int as its length cap;
            // defineOneOf refuses an empty allowed list, so only the plain forms carry one.
            return add(new StringSetting(path(key), defaultValue, List.of(), Integer.MAX_VALUE, List.of(comment)));
        }

        /** Free text capped at {@code maxLength} characters. */
        public StringSetting defineText(String key, String defaultValue, int maxLength, String... comment) {
            return add(new StringSetting(path(key), defaultValue, List.of(), maxLength, List.of(comment)));
        }

        /** A string that must be one of {@code allowed}. */
        public StringSetting defineOneOf(String key, String defaultValue, Collection<String> allowed, String... comment) {
            // Refused at definition, since an empty allowed list is what the plain string forms
            // pass.
            if (allowed.isEmpty()) {
                throw new IllegalArgumentException(key + ": no allowed values");
            }
            return add(new StringSetting(path(key), defaultValue, List.copyOf(allowed), Integer.MAX_VALUE, List.of(comment)));
        }

        /** An enumerated choice. */
        public <E extends Enum<E>> EnumSetting<E> defineEnum(String key, E defaultValue, String... comment) {
            return add(new EnumSetting<>(path(key), defaultValue, List.of(comment)));
        }

        /** An ordered list of strings. */
        public StringListSetting defineList(String key, List<String> defaultValue, String... comment) {
            // Passes Integer.MAX_VALUE as the entry cap.
            return add(new StringListSetting(path(key), defaultValue, Integer.MAX_VALUE, List.of(comment)));
        }

        /** As {@link #defineList(String, List, String...)} but with a cap on entries. */
        public StringListSetting defineList(String key, List<String> defaultValue, int maxEntries, String... comment) {
            return add(new StringListSetting(path(key), defaultValue, maxEntries, List.of(comment)));
        }

        /** Help text for a group. */
        public Builder groupHelp(String group, String help) {
            // A later call for the same group replaces its text.
            this.groupHelp.put(Objects.requireNonNull(group, "group"), Objects.requireNonNull(help, "help"));
            return this;
        }

        /**
         * Dotted paths an old version used that this one no longer has. On load a value at such a path is not kept
         * as an unknown node: it is dropped and the file is written back without it.
         */
        public Builder retire(String... oldPaths) {
            for (String oldPath : oldPaths) {
                // The -1 limit keeps empty pieces, so "a..b" or "a.b." yields an empty part that
                // fails KEY instead of being silently shortened.
                List<String> parts = List.of(oldPath.split("\\.", -1));
                for (String part : parts) {
                    if (!KEY.matcher(part).matches()) {
                        throw new IllegalArgumentException("not a setting path: '" + oldPath + "'");
                    }
                }
                this.retired.add(parts);
            }
            return this;
        }

        /** Finishes the spec. Defining anything after {@code build} throws. */
        public ConfigSpec build() {
            if (this.built) {
                throw new IllegalStateException("already built");
            }
            if (!this.section.isEmpty()) {
                throw new IllegalStateException("section " + this.section + " was pushed and never popped");
            }
            this.built = true;
            // Same overlap rule as for aliases: retired old with setting old.x shares the prefix
            // [old] and throws, because consuming old on load would drop the live setting's
            // section with it.
            for (List<String> old : this.retired) {
                for (Setting<?> setting : this.settings) {
                    List<String> p = setting.path();
                    int shared = Math.min(p.size(), old.size());
                    if (p.subList(0, shared).equals(old.subList(0, shared))) {
                        throw new IllegalArgumentException(String.join(".", old) + " is retired, but is or overlaps " + setting.pathString());
                    }
                }
            }
            return new ConfigSpec(this.name, this.scope, this.settings, this.sectionComments, this.retired, this.groupHelp);
        }

        /** The path of {@code key} in the current section. Keys hold no dots, so categories are sections. */
        private List<String> path(String key) {
            if (!KEY.matcher(Objects.requireNonNull(key, "key")).matches()) {
                throw new IllegalArgumentException("a setting or section name is letters, digits and _ (express"
                        + " categories as sections, never dotted keys): '" + key + "'");
            }
            return append(this.section, key);
        }

        private <S extends Setting<?>> S add(S setting) {
            // A setting defined after build would never reach the spec, so it is refused.
            if (this.built) {
                throw new IllegalStateException("already built");
            }
            for (Setting<?> other : this.settings) {
                List<String> a = other.path();
                List<String> b = setting.path();
                if (a.equals(b)) {
                    throw new IllegalArgumentException(setting.pathString() + " is defined twice");
                }
                // A prefix in either direction is an overlap: with a and a.b, the value of one
                // would have to be a section holding the other.
                if ((a.size() < b.size() && b.subList(0, a.size()).equals(a))
                        || (b.size() < a.size() && a.subList(0, b.size()).equals(b))) {
                    throw new IllegalArgumentException(setting.pathString() + " and " + other.pathString() + " overlap");
                }
            }
            this.settings.add(setting);
            return setting;
        }
    }
}
