/*
 * Abstract long consumer whose andThen passes each value to this consumer and then to after; a
 * null after throws NullPointerException at once, and if this one throws, after is not run.
 */
package com.dorsatix.application.utils;

public abstract class LongConsumer
{
    public abstract void accept(long value);

    public LongConsumer andThen(LongConsumer after) {
        if(after == null)
            throw new NullPointerException();

        return new LongConsumer() {
            @Override
            public void accept(long value) {
                LongConsumer.this.accept(value);
                after.accept(value);
            }
        };
    }
}
