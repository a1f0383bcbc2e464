package com.dorsatix.application.utils;

/**
 * Subclasses implement get. Nothing here prevents get from returning null.
 */
public abstract class Supplier<T>
{
    /**
     * Gets a result.
     *
     * @return a result
     */
    public abstract T get();
}
