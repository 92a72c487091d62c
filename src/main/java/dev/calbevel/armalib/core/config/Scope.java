package dev.calbevel.armalib.core.config;

/**
 * Which side a configuration belongs to: {@link #CLIENT client}, {@link #COMMON common} (both) or
 * {@link #SERVER server}.
 */
public enum Scope {
    /** Client-only configuration. */
    CLIENT,

    /** Configuration used on both the server and the client. */
    COMMON,

    /** Server-only configuration. */
    SERVER
}
