/*
 * Stands in for the AON library, which no registry serves: only what the config code calls.
 */
package dev.calbevel.aon.textual;

/** AON text that stops making sense at a line and column; the message says what was expected. */
public final class TextParseException extends Exception {

    private final int line;
    private final int column;
    private final String excerpt;

    public TextParseException(String message, int line, int column, String excerpt) {
        super(message);
        this.line = line;
        this.column = column;
        this.excerpt = excerpt;
    }

    /** The line, from 1. */
    public int getLine() {
        return this.line;
    }

    /** The column, from 1. */
    public int getColumn() {
        return this.column;
    }

    /** The text of that line. */
    public String getExcerpt() {
        return this.excerpt;
    }
}
