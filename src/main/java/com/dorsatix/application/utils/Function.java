package com.dorsatix.application.utils;

/**
 * Maps one argument to a result. UnaryOperator extends it.
 */
public abstract class Function<T, R>
{
    /**
     * Applies this function to the given argument.
     *
     * @param t the function argument
     * @return the function result
     */
    public abstract R apply(T t);
}
