/*
 * A checked exception for stored config data that exists but cannot be understood; since it
 * extends IOException, any catch of IOException around a config read also catches it.
 */
package dev.calbevel.armalib.core.config;

import java.io.IOException;

/**
 * The stored data is not one this code understands, such as AON text with a syntax error. A
 * checked {@code IOException}, so {@link ConfigSpec#load} can tell it from a read that failed.
 */
public final class ConfigFormatException extends IOException {

    public ConfigFormatException(String message) {
        super(message);
    }

    public ConfigFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
