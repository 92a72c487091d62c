/*
 * Stands in for the AON library, which no registry serves: only what the config code calls, in a
 * plain text form of its own. # starts a comment to the end of the line; a compound is
 * { key = value ... } with entries split by line breaks or commas, a key bare or quoted; a list is
 * [value, value]; strings are double-quoted with \\ \" \n \r \t \\uXXXX escapes; true and false
 * are switches; a whole number is an int, a long or a BigInteger by size, and a number with a dot
 * or an exponent is a double. Nesting is read recursively, so text nested too deep ends in a
 * StackOverflowError.
 */
package dev.calbevel.aon;

import dev.calbevel.aon.tags.BigIntegerTag;
import dev.calbevel.aon.tags.BooleanTag;
import dev.calbevel.aon.tags.DataTag;
import dev.calbevel.aon.tags.DoubleTag;
import dev.calbevel.aon.tags.IntTag;
import dev.calbevel.aon.tags.ListTag;
import dev.calbevel.aon.tags.LongTag;
import dev.calbevel.aon.tags.StringTag;
import dev.calbevel.aon.textual.TextParseException;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** Reads and writes AON text. */
public final class AON {

    private static final String INDENT = "    ";

    private AON() {}

    /**
     * The one value the text holds; only white space and comments may stand around it.
     *
     * @throws TextParseException where the text stops making sense
     */
    public static Tag readText(String text) throws TextParseException {
        Reader reader = new Reader(text);
        reader.skip();
        Tag tag = reader.value();
        reader.skip();
        if (reader.pos < text.length()) {
            throw reader.error("expected the end of the text after the value");
        }
        return tag;
    }

    /**
     * The tag as text: compounds one entry a line, lists on one line. Above each key of a compound
     * reached from the top through compounds stand, as comments, the lines that {@code comments}
     * gives for that key's path.
     */
    public static String writeText(Tag tag, Function<List<String>, List<String>> comments) {
        StringBuilder out = new StringBuilder();
        write(out, tag, List.of(), 0, comments);
        return out.append('\n').toString();
    }

    /** A null {@code path} means inside a list: one line, no comments. */
    private static void write(StringBuilder out, Tag tag, List<String> path, int depth,
                              Function<List<String>, List<String>> comments) {
        if (tag instanceof DataTag data && path != null && !data.entrySet().isEmpty()) {
            out.append("{\n");
            String indent = INDENT.repeat(depth + 1);
            for (Map.Entry<String, Tag> entry : data.entrySet()) {
                List<String> at = new ArrayList<>(path);
                at.add(entry.getKey());
                for (String line : comments.apply(List.copyOf(at))) {
                    out.append(indent).append(line.isEmpty() ? "#" : "# " + line).append('\n');
                }
                out.append(indent).append(key(entry.getKey())).append(" = ");
                write(out, entry.getValue(), at, depth + 1, comments);
                out.append('\n');
            }
            out.append(INDENT.repeat(depth)).append('}');
        } else if (tag instanceof DataTag data) {
            out.append('{');
            String separator = "";
            for (Map.Entry<String, Tag> entry : data.entrySet()) {
                out.append(separator).append(key(entry.getKey())).append(" = ");
                write(out, entry.getValue(), null, depth, comments);
                separator = ", ";
            }
            out.append('}');
        } else if (tag instanceof ListTag<?> list) {
            out.append('[');
            String separator = "";
            for (Tag item : list) {
                out.append(separator);
                write(out, item, null, depth, comments);
                separator = ", ";
            }
            out.append(']');
        } else if (tag instanceof StringTag s) {
            quote(out, s.value());
        } else {
            out.append(tag.getValue());
        }
    }

    private static String key(String key) {
        if (!key.isEmpty() && key.chars().allMatch(c -> Reader.isKeyChar((char) c))) {
            return key;
        }
        StringBuilder out = new StringBuilder();
        quote(out, key);
        return out.toString();
    }

    private static void quote(StringBuilder out, String text) {
        out.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\' -> out.append("\\\\");
                case '"' -> out.append("\\\"");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                default -> out.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        out.append('"');
    }

    /** Reads one value at a time from a position in the text. */
    private static final class Reader {
        private final String text;
        private int pos;

        Reader(String text) {
            this.text = text;
        }

        /** Skips white space and comments; true when a line break was crossed. */
        boolean skip() {
            boolean lineBreak = false;
            while (this.pos < this.text.length()) {
                char c = this.text.charAt(this.pos);
                if (c == '#') {
                    while (this.pos < this.text.length() && this.text.charAt(this.pos) != '\n') {
                        this.pos++;
                    }
                } else if (Character.isWhitespace(c)) {
                    lineBreak |= c == '\n';
                    this.pos++;
                } else {
                    break;
                }
            }
            return lineBreak;
        }

        boolean at(char c) {
            return this.pos < this.text.length() && this.text.charAt(this.pos) == c;
        }

        Tag value() throws TextParseException {
            if (at('{')) {
                return compound();
            }
            if (at('[')) {
                return list();
            }
            if (at('"')) {
                return new StringTag(string());
            }
            if (at('-') || this.pos < this.text.length() && isDigit(this.text.charAt(this.pos))) {
                return number();
            }
            int start = this.pos;
            String word = bare();
            if (word.equals("true") || word.equals("false")) {
                return new BooleanTag(word.equals("true"));
            }
            this.pos = start;
            throw error("expected a value: a compound, a list, a string, a number, true or false");
        }

        private DataTag compound() throws TextParseException {
            this.pos++;
            DataTag out = new DataTag();
            skip();
            while (!at('}')) {
                boolean quoted = at('"');
                String key = quoted ? string() : bare();
                if (!quoted && key.isEmpty()) {
                    throw error("expected a key or '}'");
                }
                skip();
                if (!at('=')) {
                    throw error("expected '=' after the key " + key);
                }
                this.pos++;
                skip();
                out.set(key, value());
                boolean lineBreak = skip();
                if (at(',')) {
                    this.pos++;
                    skip();
                } else if (!lineBreak && !at('}')) {
                    throw error("expected a line break, ',' or '}' after the value of " + key);
                }
            }
            this.pos++;
            return out;
        }

        private ListTag<Tag> list() throws TextParseException {
            this.pos++;
            ListTag<Tag> out = new ListTag<>();
            skip();
            if (at(']')) {
                this.pos++;
                return out;
            }
            while (true) {
                out.addTag(value());
                skip();
                if (at(']')) {
                    this.pos++;
                    return out;
                }
                if (!at(',')) {
                    throw error("expected ',' or ']' in the list");
                }
                this.pos++;
                skip();
            }
        }

        private String string() throws TextParseException {
            this.pos++;
            StringBuilder out = new StringBuilder();
            while (true) {
                if (this.pos >= this.text.length() || at('\n')) {
                    throw error("expected '\"' to close the string");
                }
                char c = this.text.charAt(this.pos++);
                if (c == '"') {
                    return out.toString();
                }
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char e = this.pos < this.text.length() ? this.text.charAt(this.pos) : ' ';
                switch (e) {
                    case '\\', '"' -> out.append(e);
                    case 'n' -> out.append('\n');
                    case 'r' -> out.append('\r');
                    case 't' -> out.append('\t');
                    case 'u' -> out.append(unicode());
                    default -> throw error("expected one of \\\\ \\\" \\n \\r \\t \\uXXXX after a backslash");
                }
                this.pos++;
            }
        }

        /** The four hex digits after {@code \\u}; leaves the position on the last. */
        private char unicode() throws TextParseException {
            int code = 0;
            for (int i = 0; i < 4; i++) {
                this.pos++;
                int digit = this.pos < this.text.length() ? Character.digit(this.text.charAt(this.pos), 16) : -1;
                if (digit < 0) {
                    throw error("expected four hex digits after \\u");
                }
                code = code * 16 + digit;
            }
            return (char) code;
        }

        private Tag number() throws TextParseException {
            int start = this.pos;
            if (at('-')) {
                this.pos++;
            }
            digits("expected a digit");
            boolean decimal = false;
            if (at('.')) {
                this.pos++;
                digits("expected a digit after '.'");
                decimal = true;
            }
            if (at('e') || at('E')) {
                this.pos++;
                if (at('+') || at('-')) {
                    this.pos++;
                }
                digits("expected a digit in the exponent");
                decimal = true;
            }
            String number = this.text.substring(start, this.pos);
            if (decimal) {
                return new DoubleTag(Double.parseDouble(number));
            }
            BigInteger big = new BigInteger(number);
            if (big.bitLength() < 32) {
                return new IntTag(big.intValue());
            }
            return big.bitLength() < 64 ? new LongTag(big.longValue()) : new BigIntegerTag(big);
        }

        private void digits(String expected) throws TextParseException {
            int start = this.pos;
            while (this.pos < this.text.length() && isDigit(this.text.charAt(this.pos))) {
                this.pos++;
            }
            if (this.pos == start) {
                throw error(expected);
            }
        }

        private String bare() {
            int start = this.pos;
            while (this.pos < this.text.length() && isKeyChar(this.text.charAt(this.pos))) {
                this.pos++;
            }
            return this.text.substring(start, this.pos);
        }

        private static boolean isDigit(char c) {
            return c >= '0' && c <= '9';
        }

        private static boolean isKeyChar(char c) {
            return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || isDigit(c) || c == '_' || c == '-';
        }

        TextParseException error(String expected) {
            int lineStart = this.text.lastIndexOf('\n', this.pos - 1) + 1;
            int lineEnd = this.text.indexOf('\n', lineStart);
            String excerpt = this.text.substring(lineStart, lineEnd < 0 ? this.text.length() : lineEnd).strip();
            int line = (int) this.text.substring(0, lineStart).chars().filter(c -> c == '\n').count() + 1;
            return new TextParseException(expected, line, this.pos - lineStart + 1, excerpt);
        }
    }
}
