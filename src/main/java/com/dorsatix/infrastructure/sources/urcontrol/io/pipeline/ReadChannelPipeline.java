/*
 * Fills a caller-owned buffer with one framed message read from a byte channel. It first blocks
 * until five bytes have arrived, reads a four-byte length from them and skips one byte, then keeps
 * reading until the buffer's position reaches that length.
 */
package com.dorsatix.infrastructure.sources.urcontrol.io.pipeline;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;

final class ReadChannelPipeline implements MessagePipeline {
    private final ByteChannel channel;

    ReadChannelPipeline(ByteChannel channel) {
        this.channel = channel;
    }

    @Override
    public void decode(ByteBuffer byteBuffer) throws IOException {
        byteBuffer.rewind();
        byteBuffer.limit(5);
        while (byteBuffer.hasRemaining()) {
            // A negative read count means end of stream, so the partial message is abandoned with
            // an EOFException instead of looping forever.
            if (channel.read(byteBuffer) < 0) throw new EOFException("The controller closed the connection");
        }
        byteBuffer.flip();
        int length = byteBuffer.getInt();
        byteBuffer.get();
        // The length is used as an absolute limit counted from the start of the buffer, so the
        // five bytes already read count toward it.
        byteBuffer.limit(length);
        while (byteBuffer.hasRemaining()) {
            if (channel.read(byteBuffer) < 0) throw new EOFException("The controller closed the connection");
        }
    }
}
