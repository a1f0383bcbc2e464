/*
 * Base for decoders that read fields in place from a ByteBuffer, plus static helpers that turn raw
 * bytes into unsigned numbers and text. Subclasses implement wrap to bind a buffer and offset, and
 * override describe, which appends nothing here.
 */
package com.dorsatix.infrastructure.sources.urcontrol.io.decoder;

import com.dorsatix.application.utils.StandardCharsets;

import java.io.IOException;
import java.nio.ByteBuffer;

@SuppressWarnings("all")
public abstract class DecoderFlyweight {

    abstract DecoderFlyweight wrap(ByteBuffer buffer, int offset, int blockLength);

    public void describe(Appendable value) throws IOException {
    }

    /**
     * The mask removes sign extension, so byte 0xFF gives 255, not -1.
     */
    static short unsignedByte(ByteBuffer buffer, int index) {
        return (short) (buffer.get(index) & 0xFF);
    }

    /**
     * Widening to long before masking keeps the top bit: int -1 gives 4294967295.
     */
    static long unsignedInt(ByteBuffer buffer, int index) {
        return buffer.getInt(index) & 0xFFFF_FFFFL;
    }

    /**
     * The two bytes at index are skipped, not read. Unlike the absolute reads elsewhere, this
     * moves the buffer position before decoding with StandardCharsets.UTF_8.
     */
    static String string(final ByteBuffer buffer, final int index) {
        final int startIdx = index + Short.BYTES;
        buffer.position(startIdx); // TODO handle nullability ?
        final String str = StandardCharsets.UTF_8.decode(buffer).toString();
        return str;
    }

    public static String dataFieldAsString(ByteBuffer buffer, int index) {
        final int datatype = (int) unsignedInt(buffer, index);
        final int dataIdx = index + Integer.BYTES;
        // the leading int selects how the following value is rendered
        return dataAsString(buffer, datatype, dataIdx);
    }

    /**
     * The tag picks the rendering: 0 gives an empty string, 1 an unsigned decimal, 2 a signed
     * decimal, 3 a float, 4 hex (int 255 gives "ff") and 5 a string. Any other tag also gives "".
     */
    static String dataAsString(ByteBuffer buffer, int datatype, int dataIdx) {
        switch (datatype) {
            case 0:
                return "";
            case 1:
                return Long.toString(unsignedInt(buffer, dataIdx));
            case 2:
                return Integer.toString(buffer.getInt(dataIdx));
            case 3:
                return Float.toString(buffer.getFloat(dataIdx));
            case 4:
                return Integer.toHexString(buffer.getInt(dataIdx));
            case 5:
                return string(buffer, dataIdx);
        }
        return "";
    }

}
