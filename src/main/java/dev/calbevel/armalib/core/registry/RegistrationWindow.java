package dev.calbevel.armalib.core.registry;

import java.util.Objects;

/**
 * A guard for registration ordering: register while you can, fail with a pointed message when
 * you cannot. The message names the registration, the window that closed, and where it closed.
 *
 * <pre>{@code
 * private static final RegistrationWindow REGISTRATION = new RegistrationWindow("wrench registry");
 * // where registration is routed:
 * REGISTRATION.requireOpen("item 'wrench'");
 * // when registration is over:
 * REGISTRATION.close("RegisterEvent");
 * }</pre>
 */
public final class RegistrationWindow {

    private final String name;
    private volatile String closedBy;

    public RegistrationWindow(String name) {
        this.name = Objects.requireNonNull(name, "name");
    }

    public boolean isOpen() {
        return closedBy == null;
    }

    /**
     * Mark the window shut, recording where. Only the first call takes effect.
     */
    public synchronized void close(String reason) {
        if (this.closedBy == null) {
            this.closedBy = Objects.requireNonNull(reason, "reason");
        }
    }

    /**
     * Throw a pointed message if the window is shut.
     *
     * @param what the registration being attempted, e.g. {@code "item 'wrench'"}
     */
    public void requireOpen(String what) {
        String closedBy = this.closedBy;
        if (closedBy != null) {
            throw new IllegalStateException(what + " came too late: " + name + " closed at "
                    + closedBy + ". Register during mod initialisation (the mod's constructor on "
                    + "NeoForge, its initializer on Fabric).");
        }
    }
}
