package com.dorsatix.application.utils;

/**
 * Subclasses implement accept. andThen chains consumers so that each one receives the same value.
 */
public abstract class DoubleConsumer
{
    /**
     * Performs this operation on the given argument.
     *
     * @param value the input argument
     */
    public abstract void accept(double value);

    /**
     * Returns a composed {@code DoubleConsumer} that performs, in sequence, this
     * operation followed by the {@code after} operation. If performing either
     * operation throws an exception, it is relayed to the caller of the
     * composed operation.  If performing this operation throws an exception,
     * the {@code after} operation will not be performed.
     *
     * @param after the operation to perform after this operation
     * @return a composed {@code DoubleConsumer} that performs in sequence
     * this operation followed by {@code after} operation
     * @throws NullPointerException if {@code after} is null
     */
    public DoubleConsumer andThen(DoubleConsumer after) {
        if(after == null)
            throw new NullPointerException();

        return new DoubleConsumer() {
            @Override
            public void accept(double value) {
                // This consumer runs first, so if it throws, after is never called with the value.
                DoubleConsumer.this.accept(value);
                after.accept(value);
            }
        };
    }
}
