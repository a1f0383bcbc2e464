/*
 * Sends a buffer's remaining bytes to a socket channel with one write call; bytes the channel does
 * not take stay in the buffer, and an empty buffer causes no write.
 */
package com.dorsatix.infrastructure.sources.urcontrol.rtde.pipeline;

import com.dorsatix.infrastructure.sources.urcontrol.rtde.MessagePipeline;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class WriteChannelPipeline implements MessagePipeline
{
    private final SocketChannel socketChannel;

    public WriteChannelPipeline(SocketChannel socketChannel)
    {
        this.socketChannel = socketChannel;
    }

    @Override public void accept(ByteBuffer buffer) throws IOException
    {
        if(buffer.hasRemaining())
            this.socketChannel.write(buffer);
    }
}
