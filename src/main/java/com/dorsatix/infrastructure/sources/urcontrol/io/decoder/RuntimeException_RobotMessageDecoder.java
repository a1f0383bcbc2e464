/*
 * Reads a runtime-exception robot message from a ByteBuffer, starting at the offset given to wrap:
 * two 4-byte ints for the script line and column, then the text up to the buffer's limit. Unlike
 * the other accessors, the text reader moves the buffer's position, and describe calls it last.
 */
package com.dorsatix.infrastructure.sources.urcontrol.io.decoder;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class RuntimeException_RobotMessageDecoder extends DecoderFlyweight {

    private  ByteBuffer buffer;
    private  int offset;

    RuntimeException_RobotMessageDecoder() {
    }

    @Override
    DecoderFlyweight wrap(final ByteBuffer buffer, final int offset, final int blockLength) {
        this.buffer = buffer;
        this.offset = offset;
        return this;
    }

    @Override
    public void describe(final Appendable value) throws IOException {
        value.append("MESSAGE_TYPE_ROBOT_MESSAGE=20").append(", ");
        value.append("ROBOT_MESSAGE_TYPE_RUNTIME_EXCEPTION=10").append(", ");
        value.append("int scriptLineNumber=").append(String.valueOf(scriptLineNumber())).append(", ");
        value.append("int scriptColumnNumber=").append(String.valueOf(scriptColumnNumber())).append(", ");
        value.append("charArray runtimeExceptionTextMessage=").append(runtimeExceptionTextMessage());
    }

    public int scriptLineNumber() {
        int idx = offset;
        return buffer.getInt(idx);
    }

    public int scriptColumnNumber() {
        int idx = offset + 4;
        return buffer.getInt(idx);
    }

    /**
     * The text has no length field, so it ends at the buffer's limit, which the caller must
     * already have set to the end of this package. Each byte becomes one char with no charset
     * decoding, and the position is left at the limit afterwards.
     */
    public String runtimeExceptionTextMessage() {
        final StringBuilder sb = new StringBuilder();
        int idx = offset + 4 + 4;
        this.buffer.position(idx);

        while (this.buffer.remaining() > 0)
        {
            sb.append((char) this.buffer.get());
        }
        return sb.toString();
    }
}
