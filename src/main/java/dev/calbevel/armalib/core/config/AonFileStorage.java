/*
 * Reads and writes one config tree as AON text on disk. read returns null for a missing or blank
 * file and otherwise parses it; any parse failure, nesting too deep for the stack, or top level
 * other than a compound becomes a ConfigFormatException. write renders the tree with per-path
 * comments into a temporary file beside the target, then moves that file over the target. All
 * instances share one lock per normalized absolute path, so writes to one file never interleave.
 */
package dev.calbevel.armalib.core.config;

import dev.calbevel.aon.AON;
import dev.calbevel.aon.Tag;
import dev.calbevel.aon.tags.DataTag;
import dev.calbevel.aon.textual.TextParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * A config file in AON text. The top level must be one compound. Writes go through a temporary file and a move,
 * serialized per file; malformed text is reported as a {@link ConfigFormatException}.
 */
public final class AonFileStorage implements ConfigStorage {
    public static final String EXTENSION = ".aon";

    /**
     * Static and keyed by the absolute normalized path, so differently spelled paths to one file
     * share a monitor; entries are never removed.
     */
    private static final Map<Path, Object> LOCKS = new ConcurrentHashMap<>();

    private final Path file;

    public AonFileStorage(Path file) {
        this.file = file;
    }

    /** The file for {@code spec} inside {@code directory}. */
    public static AonFileStorage in(Path directory, ConfigSpec spec) {
        return new AonFileStorage(directory.resolve(spec.name() + EXTENSION));
    }

    public Path file() {
        return this.file;
    }

    @Override
    public Map<String, Object> read() throws IOException {
        // Missing and blank files both give null, which ConfigSpec.load treats as absent and
        // answers by writing the defaults.
        if (!Files.exists(this.file)) {
            return null;
        }
        String text = Files.readString(this.file, StandardCharsets.UTF_8);
        if (text.isBlank()) {
            return null;
        }
        Tag tag;
        try {
            tag = AON.readText(text);
        } catch (StackOverflowError e) {
            throw new ConfigFormatException("The file is nested too deeply to read");
        } catch (TextParseException e) {
            // The excerpt is appended only when it is non-null and non-empty.
            throw new ConfigFormatException("Line " + e.getLine() + ", column " + e.getColumn() + ": " + e.getMessage()
                    + (e.getExcerpt() != null && !e.getExcerpt().isEmpty() ? " Near: " + e.getExcerpt() : ""), e);
        }
        // The conversion of the parsed compound gets the same stack-depth guard as the parsing.
        if (tag instanceof DataTag data) {
            try {
                return AonTrees.toTree(data);
            } catch (StackOverflowError e) {
                throw new ConfigFormatException("The file is nested too deeply to read");
            }
        }
        throw new ConfigFormatException("The file must hold one compound, { ... }, at its top level");
    }

    @Override
    public void write(Map<String, Object> tree, Function<List<String>, List<String>> comments) throws IOException {
        String text = AON.writeText(AonTrees.toTag(tree), comments);
        Path directory = this.file.toAbsolutePath().getParent();
        if (directory != null) {
            Files.createDirectories(directory);
        }
        synchronized (LOCKS.computeIfAbsent(this.file.toAbsolutePath().normalize(), k -> new Object())) {
            // The temporary file sits in the target's own directory, so the move stays on one file
            // system, where an atomic replace is possible.
            Path temporary = Files.createTempFile(directory != null ? directory : Path.of("."),
                    this.file.getFileName() + ".", ".tmp");
            try {
                Files.writeString(temporary, text.endsWith("\n") ? text : text + "\n", StandardCharsets.UTF_8);
                try {
                    Files.move(temporary, this.file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException e) {
                    Files.move(temporary, this.file, StandardCopyOption.REPLACE_EXISTING);
                }
            } finally {
                // After a successful move the temporary file is gone, so this only removes what a
                // failed write or move left behind.
                Files.deleteIfExists(temporary);
            }
        }
    }

    @Override
    public String location() {
        return this.file.toString();
    }
}
