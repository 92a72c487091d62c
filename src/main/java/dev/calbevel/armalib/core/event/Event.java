package dev.calbevel.armalib.core.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * An ordered list of listeners and the call that runs them.
 *
 * @param <L> the listener shape
 */
public final class Event<L> {

    private final String name;
    private final List<L> listeners = new CopyOnWriteArrayList<>();

    private Event(String name) {
        this.name = Objects.requireNonNull(name, "name");
    }

    /** Creates an empty event with the given name. */
    public static <L> Event<L> create(String name) {
        return new Event<>(name);
    }

    public String name() {
        return name;
    }

    public void register(L listener) {
        listeners.add(Objects.requireNonNull(listener, "listener"));
    }

    /** Removes the listener, reporting whether it was there. */
    public boolean unregister(L listener) {
        return listeners.remove(listener);
    }

    public boolean isEmpty() {
        return listeners.isEmpty();
    }

    /**
     * Runs every listener with {@code call}, in the order they were registered. Every listener is run even if an
     * earlier one threw; the first failure is rethrown once the list is done, with any later ones suppressed on it.
     */
    public void invoke(Consumer<? super L> call) {
        RuntimeException first = null;
        List<Throwable> rest = null;
        for (L listener : listeners) {
            try {
                call.accept(listener);
            } catch (RuntimeException e) {
                if (first == null) {
                    first = e;
                } else {
                    if (rest == null) {
                        rest = new ArrayList<>();
                    }
                    rest.add(e);
                }
            }
        }
        if (first != null) {
            if (rest != null) {
                rest.forEach(first::addSuppressed);
            }
            throw first;
        }
    }

    @Override
    public String toString() {
        return "Event[" + name + ", " + listeners.size() + " listeners]";
    }
}
