package com.dorsatix.infrastructure.sources.urcontrol.io.pipeline;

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
            channel.read(byteBuffer);
        }
        byteBuffer.flip();
        int length = byteBuffer.getInt();
        byteBuffer.get();
        byteBuffer.limit(length);
        while (byteBuffer.hasRemaining()) {
            channel.read(byteBuffer);
        }
    }
}
