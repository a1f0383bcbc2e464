package com.dorsatix.application.utils;

/**
 * Boolean test on one argument, used by Channel.removeFromQueue.
 */
public abstract class Predicate<T>
{
    /**
     * Evaluates this predicate on the given argument.
     *
     * @param t the input argument
     * @return {@code true} if the input argument matches the predicate,
     * otherwise {@code false}
     */
    public abstract boolean test(T t);
}
