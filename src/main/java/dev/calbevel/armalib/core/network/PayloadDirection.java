package dev.calbevel.armalib.core.network;

/**
 * Which way a payload travels.
 */
public enum PayloadDirection {

    /** Sent by the client, handled by the server. */
    TO_SERVER,

    /** Sent by the server, handled by the client. */
    TO_CLIENT
}
