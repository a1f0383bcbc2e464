/*
 * Decodes a key robot message. At the wrapped offset come two ints, then a one-byte title length,
 * the title bytes, and finally key text that runs to the buffer's limit. The ints use absolute
 * reads. The title and text use relative reads that move the shared buffer's position, so each
 * string accessor first repositions it; this lets them be called in any order.
 */
package com.dorsatix.infrastructure.sources.urcontrol.io.decoder;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class KeyMessage_RobotMessageDecoder extends DecoderFlyweight {

    private  ByteBuffer buffer;
    private  int offset;

    KeyMessage_RobotMessageDecoder() {
    }

    KeyMessage_RobotMessageDecoder wrap(final ByteBuffer buffer, final int offset, final int blockLength) {
        this.buffer = buffer;
        this.offset = offset;
        return this;
    }

    @Override
    public void describe(final Appendable value) throws IOException {

        value.append("MESSAGE_TYPE_ROBOT_MESSAGE=20").append(", ");
        value.append("ROBOT_MESSAGE_TYPE_KEY = 7").append(", ");
        value.append("int robotMessageCode=").append(String.valueOf(robotMessageCode())).append(", ");
        value.append("int robotMessageArgument=").append(String.valueOf(robotMessageArgument())).append(", ");
        value.append("uint8_t robotMessageTitleSize=").append(String.valueOf(robotMessageTitleSize())).append(", ");
        value.append("charArray robotMessageTitle= ").append(robotMessageTitle()).append(", ");
        value.append("charArray keyTextMessage= ").append(keyTextMessage());
    }

    public int robotMessageCode() {
        int idx = offset;
        final int value = buffer.getInt(idx);

        return value;
    }

    public int robotMessageArgument() {
        int idx = offset + 4;
        final int value = buffer.getInt(idx);

        return value;
    }

    // uint8_t on the wire; leaves the buffer positioned at the first title byte
    private int robotMessageTitleSize() {
        int idx = offset + 4 + 4;
        this.buffer.position(idx);

        return this.buffer.get() & 0xFF;
    }

    public String robotMessageTitle() {
        final StringBuilder sb = new StringBuilder();
        int idx = offset + 4 + 4 + 1;
        // This position is overwritten at once. robotMessageTitleSize reads the length byte at
        // offset + 8 and leaves the position at offset + 9, which is where the loop starts
        // reading.
        this.buffer.position(idx);
        int titleSize = robotMessageTitleSize();

        for (int i = 0; i < titleSize; i++)
        {
            sb.append((char) this.buffer.get());
        }
        return sb.toString();
    }

    public String keyTextMessage() {
        final StringBuilder sb = new StringBuilder();
        // Example: with a title size of 3 the title fills offset + 9 to offset + 11 and the text
        // starts at offset + 12. The text ends at the buffer's limit, not at a length field, so
        // the limit must already sit at the message end.
        int idx = offset + 4 + 4 + 1 + robotMessageTitleSize();
        this.buffer.position(idx);

        while (this.buffer.remaining() > 0)
        {
            sb.append((char) this.buffer.get());
        }
        return sb.toString();
    }


}
