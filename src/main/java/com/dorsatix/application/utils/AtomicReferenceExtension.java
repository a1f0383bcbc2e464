package com.dorsatix.application.utils;

import java.util.concurrent.atomic.AtomicReference;

/**
 * An {@link AtomicReference} that can be updated with the project's own {@link UnaryOperator}.
 *
 * @param <V> The type of object referred to by this reference
 */
public class AtomicReferenceExtension<V> extends AtomicReference<V>
{
    /**
     * Atomically updates the current value with the results of
     * applying the given function, returning the previous value. The
     * function should be side-effect-free, since it may be re-applied
     * when attempted updates fail due to contention among threads.
     *
     * @param updateFunction a side-effect-free function
     * @return the previous value
     */
    public final V getAndUpdate(UnaryOperator<V> updateFunction) {
        // Retries until no other thread changed the value between get and compareAndSet.
        // compareAndSet compares by reference, and updateFunction may run several times.
        V prev, next;
        do {
            prev = get();
            next = updateFunction.apply(prev);
        } while (!compareAndSet(prev, next));
        return prev;
    }
}
