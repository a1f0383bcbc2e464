package com.dorsatix.infrastructure.sources.urcontrol.io.pipeline;

import com.dorsatix.infrastructure.sources.urcontrol.io.decoder.MessageDecoderFactory;

/**
 * Gives this package the {@link MessageDecoderFactory}, which only its own package can create:
 * the factory registers its accessor when its class is initialised.
 */
public abstract class MessageDecoderFactoryAccessor {

    /**
     * volatile, so a value set on one thread is seen by getDefault on others.
     */
    private static volatile MessageDecoderFactoryAccessor defaultAccessor;

    /**
     * Loading MessageDecoderFactory runs its static block, which calls setDefault and fills
     * defaultAccessor.
     */
    static MessageDecoderFactoryAccessor getDefault() {
        if (defaultAccessor == null) {
            try {
                Class.forName(MessageDecoderFactory.class.getName(), true, MessageDecoderFactory.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return defaultAccessor;
    }

    public static void setDefault(MessageDecoderFactoryAccessor accessor) {
        // Set once only; a second registration throws.
        if (defaultAccessor != null) {
            throw new IllegalStateException("The accessor is already set");
        }
        defaultAccessor = accessor;
    }

    protected abstract MessageDecoderFactory createMessageDecoderFactory();
}
