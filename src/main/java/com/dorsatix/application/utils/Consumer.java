package com.dorsatix.application.utils;

/**
 * Callback taking one argument and returning nothing, implemented by anonymous subclasses.
 */
public abstract class Consumer<T>
{
    /**
     * Performs this operation on the given argument.
     *
     * @param t the input argument
     */
    public abstract void accept(T t);
}
