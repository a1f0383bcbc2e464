package com.dorsatix.application.utils;

/**
 * Callback taking two arguments and returning nothing, implemented by anonymous subclasses.
 */
public abstract class BiConsumer<T, U>
{
    /**
     * Performs this operation on the given arguments.
     *
     * @param t the first input argument
     * @param u the second input argument
     */
    public abstract void accept(T t, U u);
}
