package com.dorsatix.application.utils;

import java.util.NoSuchElementException;

/**
 * A container object which may or may not contain a non-null value.
 * If a value is present, {@code isPresent()} will return {@code true} and
 * {@code get()} will return the value.
 *
 * @param <T> the type of value
 */
public final class Optional<T>
{
    /**
     * One shared empty instance is returned by empty() for every type parameter. The unchecked
     * cast cannot fail because it holds no value.
     */
    private static final Optional<?> EMPTY = new Optional<Object>(null);

    private final T value;

    /**
     * Private, so only of, empty and map create instances. A null value means empty.
     */
    private Optional(T value) {
        this.value = value;
    }

    /**
     * Returns an empty {@code Optional} instance.  No value is present for this
     * {@code Optional}.
     *
     * @param <T> The type of the non-existent value
     * @return an empty {@code Optional}
     */
    @SuppressWarnings("unchecked")
    public static <T> Optional<T> empty() {
        return (Optional<T>) EMPTY;
    }

    /**
     * Returns an {@code Optional} with the specified present non-null value.
     *
     * @param <T> the class of the value
     * @param value the value to be present, which must be non-null
     * @return an {@code Optional} with the value present
     * @throws NullPointerException if value is null
     */
    public static <T> Optional<T> of(T value) {
        // Rejecting null keeps the rule that a present Optional never holds null.
        if (value == null)
            throw new NullPointerException();
        return new Optional<T>(value);
    }

    /**
     * If a value is present in this {@code Optional}, returns the value,
     * otherwise throws {@code NoSuchElementException}.
     *
     * @return the non-null value held by this {@code Optional}
     * @throws NoSuchElementException if there is no value present
     */
    public T get() {
        if (value == null)
            throw new NoSuchElementException("No value present");
        return value;
    }

    /**
     * Return {@code true} if there is a value present, otherwise {@code false}.
     *
     * @return {@code true} if there is a value present, otherwise {@code false}
     */
    public boolean isPresent() {
        return value != null;
    }

    /**
     * If a value is present, apply the provided mapping function to it,
     * and if the result is non-null, return an {@code Optional} describing the
     * result.  Otherwise return an empty {@code Optional}.
     *
     * @param <U> The type of the result of the mapping function
     * @param mapper a mapping function to apply to the value, if present
     * @return an {@code Optional} describing the result of applying a mapping
     * function to the value of this {@code Optional}, if a value is present,
     * otherwise an empty {@code Optional}
     * @throws NullPointerException if the mapping function is null
     */
    public <U> Optional<U> map(Function<? super T, ? extends U> mapper) {
        if (mapper == null)
            throw new NullPointerException();
        if (!isPresent())
            return empty();
        U result = mapper.apply(value);
        // A null mapper result becomes empty rather than an Optional holding null.
        return result == null ? Optional.<U>empty() : new Optional<U>(result);
    }

    /**
     * Return the value if present, otherwise return {@code other}.
     *
     * @param other the value to be returned if there is no value present, may
     * be null
     * @return the value, if present, otherwise {@code other}
     */
    public T orElse(T other) {
        // other may be null. BatchDelivery calls orElse(null) and tests for null to detect empty.
        return value != null ? value : other;
    }
}
