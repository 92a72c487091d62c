/*
 * A checked exception that carries only a message; since it extends IOException, any catch of
 * IOException around a config read also catches it.
 */
package dev.calbevel.armalib.core.config;

import java.io.IOException;

/**
 * The config file exists but could not be read back. A checked
 * {@code IOException} rather than a {@code RuntimeException}, so callers
 * handle it like any other failed read.
 */
public final class UnreadableConfigException extends IOException {

    public UnreadableConfigException(String message) {
        super(message);
    }
}
