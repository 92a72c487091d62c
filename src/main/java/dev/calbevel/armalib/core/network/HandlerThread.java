package dev.calbevel.armalib.core.network;

/**
 * The thread a payload's handler runs on.
 */
public enum HandlerThread {

    /** The main game thread. */
    MAIN,

    /** The network thread that delivered the payload. */
    NETWORK
}
