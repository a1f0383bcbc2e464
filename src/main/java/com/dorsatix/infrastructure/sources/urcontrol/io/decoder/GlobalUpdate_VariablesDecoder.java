/*
 * Reads a global-variables update straight from a shared ByteBuffer. wrap records the buffer,
 * start offset and block length, and the accessors then read relative to that start: first a
 * 2-byte start index, then the variable values.
 */
package com.dorsatix.infrastructure.sources.urcontrol.io.decoder;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class GlobalUpdate_VariablesDecoder extends DecoderFlyweight {

    private  ByteBuffer buffer;
    private  int offset;
    private  int blockLength;

    GlobalUpdate_VariablesDecoder() {
    }

    DecoderFlyweight wrap(final ByteBuffer buffer,
                          final int offset,
                          final int blockLength) {
        this.buffer = buffer;
        this.offset = offset;
        this.blockLength = blockLength;
        return this;
    }

    @Override
    public void describe(final Appendable value) throws IOException {
        value.append("MESSAGE_TYPE_PROGRAM_STATE_MESSAGE=25").append(", ");
        value.append("robotMessageType.PROGRAM_STATE_MESSAGE_TYPE_GLOBAL_VARIABLES_UPDATE=1");
    }

    public int startIndex() {
        final int value = buffer.getShort(offset);
        return value;
    }

    /**
     * Moves the shared buffer's position to offset + 2 and copies everything from there up to its
     * limit into value. Both positions advance. value's limit is set to that byte count, so value
     * needs at least that much capacity or limit throws IllegalArgumentException.
     */
    public ByteBuffer variableValues(final ByteBuffer value) {
        int idx =  offset + 2;
        this.buffer.position(idx);
        value.limit(this.buffer.remaining());
        value.put(this.buffer);

        return value;
    }

    public int variableValuesLength() {

        // Example: with offset 10 and blockLength 40 this returns 40 - 12 = 28.
        return blockLength -  (offset + 2);
    }
}
