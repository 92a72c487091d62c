package dev.calbevel.armalib.core.registry;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * A registered object handed to code that cannot see it yet: bound at registration, read later.
 *
 * <pre>{@code
 * private static final BindOnce<Item> ITEM = new BindOnce<>("enchanted wrench");
 * // when the loader has registered it: ITEM.bind(item)
 * // at use time: ITEM.get()
 * }</pre>
 *
 * <p>bind is synchronized; reads are a volatile load.
 */
public final class BindOnce<T> implements Supplier<T> {

    private final String description;
    private volatile T value;

    public BindOnce(String description) {
        this.description = Objects.requireNonNull(description, "description");
    }

    /** Bind the registered object. Once only. */
    public synchronized void bind(T value) {
        Objects.requireNonNull(value, "value");
        if (this.value != null) {
            throw new IllegalStateException(description + " is already bound");
        }
        this.value = value;
    }

    public boolean isBound() {
        return value != null;
    }

    /**
     * The registered object.
     *
     * @throws IllegalStateException if read before it is bound — the message says what it is and
     *     when it exists
     */
    @Override
    public T get() {
        T current = value;
        if (current == null) {
            throw new IllegalStateException(description + " is not registered yet. "
                    + "Registered objects exist once the loader has registered them; "
                    + "keep a supplier and call get() later.");
        }
        return current;
    }

    @Override
    public String toString() {
        return description + (isBound() ? "" : " (unbound)");
    }
}
