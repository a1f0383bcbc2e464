/*
 * Reads one complete length-prefixed message from a byte channel into the caller's buffer. It
 * first fills the buffer up to the header size and decodes the total message length from that
 * header. It then keeps reading until the buffer holds that many bytes. A negative read count at
 * any step ends with an EOFException.
 */
package com.dorsatix.infrastructure.sources.urcontrol.rtde.pipeline;

import com.dorsatix.infrastructure.sources.urcontrol.rtde.MessagePipeline;
import com.dorsatix.infrastructure.sources.urcontrol.rtde.decoders.HeaderDecoder;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;

public class ReadChannelPipeline implements MessagePipeline
{
    private final ByteChannel channel;

    private final HeaderDecoder headerDecoder = new HeaderDecoder();

    public ReadChannelPipeline(ByteChannel channel)
    {
        this.channel = channel;
    }

    @Override public void accept(ByteBuffer byteBuffer) throws IOException
    {
        // Rewind and then flip leave both position and limit at 0, so the next limit call caps the
        // first reads at exactly the header.
        byteBuffer.rewind();
        byteBuffer.flip();
        byteBuffer.limit(this.headerDecoder.packageSize());

        int read = channel.read(byteBuffer);
        failAtEndOfStream(read);
        if(read <= 0)
        {
            // Nothing was read, so there is no message to process
            byteBuffer.flip();
            return;
        }

        while (byteBuffer.hasRemaining())
            failAtEndOfStream(channel.read(byteBuffer));

        headerDecoder.wrap(byteBuffer, 0, headerDecoder.packageSize(), 2);
        headerDecoder.decodedPackageType();
        int len = headerDecoder.decodedPackageSize();

        byteBuffer.limit(len);

        while (byteBuffer.hasRemaining())
            failAtEndOfStream(channel.read(byteBuffer));
    }

    private static void failAtEndOfStream(int read) throws EOFException
    {
        if (read < 0) throw new EOFException("The controller closed the connection");
    }
}
