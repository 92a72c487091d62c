package dev.calbevel.armalib.core.config;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Where one {@link ConfigSpec}'s values live: a tree out, a tree in, and a place to say where it
 * was. {@link AonFileStorage} keeps them in an AON text file.
 */
public interface ConfigStorage {

    /**
     * Read everything stored.
     *
     * @return {@code null} when there is nothing to read yet
     * @throws ConfigFormatException if the stored data is not one this code understands; the spec
     *                               falls back to its defaults and leaves the data untouched
     * @throws IOException           if nothing could be read at all
     */
    Map<String, Object> read() throws IOException;

    /**
     * Write {@code tree}: every setting of the spec, plus the keys it kept as unknown.
     *
     * <p>{@code comments} gives the documentation lines for each key's path; a storage with no place
     * for comments may ignore it.
     *
     * @throws IOException if the data could not be written
     */
    void write(Map<String, Object> tree, Function<List<String>, List<String>> comments) throws IOException;

    /** A display form for messages: a path or anything else an operator can act on. */
    String location();
}
