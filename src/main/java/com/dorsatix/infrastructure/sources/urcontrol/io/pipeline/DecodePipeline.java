/*
 * Acts as the second stage after ReadChannelPipeline, which readAndDecode places first. decode
 * checks the message size and reads the type byte that follows the 4-byte length. If that type
 * carries sub-packages, it walks them one after another; otherwise it hands the whole message to a
 * single decoder call. Decoded packages go to the consumer. Buffer bounds errors and package range
 * errors are rethrown as IOException.
 */
package com.dorsatix.infrastructure.sources.urcontrol.io.pipeline;

import com.dorsatix.application.utils.BiConsumer;
import com.dorsatix.application.utils.Consumer;
import com.dorsatix.application.utils.Function;
import com.dorsatix.infrastructure.sources.urcontrol.io.decoder.DecoderFlyweight;
import com.dorsatix.infrastructure.sources.urcontrol.io.decoder.MessageDecoder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;

/**
 * Decodes the message that {@link ReadChannelPipeline} read into the buffer and hands the decoder of each
 * package to the consumer.
 */
public final class DecodePipeline implements MessagePipeline {

    /**
     * One MessageDecoder is made per pipeline instance. Getting it through the accessor forces the
     * factory class to initialise, which registers the accessor.
     */
    private final MessageDecoder decoder = MessageDecoderFactoryAccessor.getDefault().createMessageDecoderFactory().createDecoder();

    private final Consumer<DecoderFlyweight> consumer;

    private DecodePipeline(Consumer<DecoderFlyweight> consumer) {
        this.consumer = consumer;
    }

    /**
     * @return the pipelines that read one message from the channel and decode it, in their order
     */
    public static MessagePipeline[] readAndDecode(ByteChannel channel, Consumer<DecoderFlyweight> consumer) {
        return new MessagePipeline[] {
                new ReadChannelPipeline(channel),
                new DecodePipeline(consumer)
        };
    }

    @Override
    public void decode(final ByteBuffer byteBuffer) throws IOException {
        final int length = byteBuffer.limit();
        // At least five bytes are needed, four for the length and one for the type. A message
        // whose limit is 4 is therefore rejected here.
        if (length <= Integer.BYTES) {
            throw new IOException("Malformed message of " + length + " bytes");
        }
        // Masking with 0xFF turns the type byte into a value from 0 to 255 instead of a negative
        // number.
        final int messageType = byteBuffer.get(Integer.BYTES) & 0xFF;

        // a package must lie within the message and move on; the decoders read up to the buffer's limit
        final Function<ByteBuffer, BiConsumer<Integer, Integer>> progressChecker = new Function<ByteBuffer, BiConsumer<Integer, Integer>>() {
            @Override
            public BiConsumer<Integer, Integer> apply(final ByteBuffer buffer) {
                return new BiConsumer<Integer, Integer>() {
                    @Override
                    public void accept(Integer start, Integer end) {
                        // For a 100-byte message, [95, 110) fails because it ends past the
                        // message. [10, 10) also fails, because an empty package would not advance
                        // the walk.
                        if (start < 0 || end <= start || end > length) {
                            throw new IllegalStateException("Package [" + start + ", " + end + ") is outside of the message of " + length + " bytes");
                        }
                        // The limit is set before the position because position(start) throws if
                        // start exceeds the old limit; since start < end, start is always valid
                        // under the new limit.
                        buffer.limit(end);
                        buffer.position(start);
                    }
                };
            }
        };

        try {
            if (decoder.withSubPackages(messageType)) {
                int offset = decoder.initialPackOffset(messageType, byteBuffer);
                // The length of each package is the int at its own offset, and the walk stops once
                // the offset reaches the message limit.
                while (offset < length) {
                    decoder.process(decoder.subType(messageType, byteBuffer, offset), byteBuffer.getInt(offset),
                            byteBuffer, offset, consumer, progressChecker);
                    // This restores the full message limit that the checker narrowed, so
                    // nextOffset and the next package can read past the package just processed.
                    byteBuffer.limit(length);
                    offset = decoder.nextOffset(messageType, byteBuffer, offset);
                }
            } else {
                decoder.process(messageType, length, byteBuffer, 0, consumer, progressChecker);
            }
        } catch (IllegalStateException | IndexOutOfBoundsException e) {
            throw new IOException("Malformed message of type " + messageType, e);
        }
    }
}
