/*
 * Decodes an HMC message at fixed absolute positions and ignores the offset and blockLength given
 * to wrap. The message id is the int at index 5. The payload is the bytes from index 9 up to the
 * length stored as an int at index 0.
 */
package com.dorsatix.infrastructure.sources.urcontrol.io.decoder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public final class HMCMessageDecoder extends DecoderFlyweight {

    private  ByteBuffer buffer;

    HMCMessageDecoder() {
    }

    DecoderFlyweight wrap(final ByteBuffer buffer, final int offset, final int blockLength) {
        this.buffer = buffer;
        return this;
    }

    @Override
    public void describe(final Appendable value) throws IOException {
        value.append("MESSAGE_TYPE_HMC_MESSAGE=22").append(", ");
        value.append("int messageId=").append(String.valueOf(messageId())).append(", ");
        value.append("byte[] payload=").append(valueOf(payload()));
    }

    public int messageId() {
        int idx = 1 +
                  4;
        final int value = buffer.getInt(idx);

        return value;
    }

    public ByteBuffer payload() {
        int idx = 1 + 4 + 4;
        // Leaves the shared buffer with this limit and a position of 9 after the call, so the
        // returned slice covers exactly the payload bytes.
        this.buffer.limit(this.buffer.getInt(0));
        this.buffer.position(idx);

        return  this.buffer.slice();
    }

    private static String valueOf(final ByteBuffer payload) {
        // Drains the slice it is given, so one payload view can be printed only once.
        byte[] t = new byte[payload.remaining()];
        payload.get(t);
        return Arrays.toString(t);
    }
}
