/*
 * Declares the steps for walking one incoming message: whether its type has sub-packages, where
 * the first package starts, how to reach the next offset, and how to read a sub-type at an offset.
 * process hands each decoded flyweight to a consumer and takes a progress-checker function built
 * from the buffer.
 */
package com.dorsatix.infrastructure.sources.urcontrol.io.decoder;

import com.dorsatix.application.utils.BiConsumer;
import com.dorsatix.application.utils.Consumer;
import com.dorsatix.application.utils.Function;

import java.nio.ByteBuffer;

public interface MessageDecoder {

    boolean withSubPackages(final int messageType);

    int initialPackOffset(final int messageType,
                          final ByteBuffer buffer);

    int nextOffset(final int messageType,
                   final ByteBuffer buffer,
                   final int offset);

    int subType(final int messageType,
                final ByteBuffer buffer,
                final int offset);

    void process(int type,
                 int readSize,
                 ByteBuffer byteArray,
                 int offset,
                 Consumer<DecoderFlyweight> decoderFlyweightConsumer,
                 Function<ByteBuffer, BiConsumer<Integer, Integer>> progressChecker);
}
