/*
 * Reads a variable-setup block made of a leading short and then name text up to the buffer limit.
 * Here offset points straight at the short, with no 5-byte lead.
 */
package com.dorsatix.infrastructure.sources.urcontrol.io.decoder;

import java.io.IOException;
import java.nio.ByteBuffer;

@SuppressWarnings("all")
public final class GlobalSetup_VariablesDecoder extends DecoderFlyweight {

    private ByteBuffer buffer;

    private int offset;

    GlobalSetup_VariablesDecoder() {
    }

    @Override
    DecoderFlyweight wrap(ByteBuffer buffer, int offset, int blockLength) {
        this.buffer = buffer;
        this.offset = offset;
        return this;
    }

    @Override
    public void describe(Appendable value) throws IOException {
        value.append("MESSAGE_TYPE_PROGRAM_STATE_MESSAGE=25").append(", ")
                .append("robotMessageType.PROGRAM_STATE_MESSAGE_TYPE_GLOBAL_VARIABLES_SETUP=0").append(", ")
                .append("charArray variableNames=");
        variableNames(value);
    }

    /**
     * getShort sign-extends, so a stored 0xFFFF returns -1.
     */
    public int startIndex() {
        final int value = buffer.getShort(offset);
        return value;
    }

    /**
     * Appends each byte as one char, and leaves the buffer position at the limit; callers that
     * reuse the buffer must reset its position.
     */
    public Appendable variableNames(final Appendable value) throws IOException {
        final int idx = offset + Short.BYTES;
        this.buffer.position(idx);
        while (this.buffer.remaining() > 0) { // TODO OPTIMIZE can I hold it a reference of Charset and use decode instead ??
            value.append((char) this.buffer.get());
        }
        return value;
    }

}
