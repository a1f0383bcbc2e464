/*
 * Builds MessageDecoder instances and hands its own construction to the pipeline package. The
 * static block registers an accessor with MessageDecoderFactoryAccessor, and that accessor's
 * createMessageDecoderFactory is the only route to the private constructor.
 */
package com.dorsatix.infrastructure.sources.urcontrol.io.decoder;

import com.dorsatix.infrastructure.sources.urcontrol.io.pipeline.MessageDecoderFactoryAccessor;

public final class MessageDecoderFactory {

    private MessageDecoderFactory(){}

    private static MessageDecoderFactory newInstance() {
        return new MessageDecoderFactory();
    }

    public MessageDecoder createDecoder() {
        return MessageDecoderMetadata.newInstance();
    }

    static {
        // Runs when this class is initialized, so the accessor's default exists only once this
        // class has been loaded.
        MessageDecoderFactoryAccessor.setDefault(new MessageDecoderFactoryAccessorImpl());
    }

    private static class MessageDecoderFactoryAccessorImpl extends MessageDecoderFactoryAccessor {

        @Override
        protected MessageDecoderFactory createMessageDecoderFactory() {
            return MessageDecoderFactory.newInstance();
        }
    }
}
