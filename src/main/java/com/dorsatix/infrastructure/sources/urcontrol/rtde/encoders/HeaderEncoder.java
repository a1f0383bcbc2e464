/*
 * Writes the three-byte package header in place: a two-byte total size at the offset and a
 * one-byte type after it. EncodePipeline wraps it at offset 0 only after the payload is written,
 * because the size depends on the payload encoder's encodedSize.
 */
package com.dorsatix.infrastructure.sources.urcontrol.rtde.encoders;

import com.dorsatix.infrastructure.sources.urcontrol.rtde.MessageEncoder;

import java.nio.ByteBuffer;

public class HeaderEncoder implements MessageEncoder {
    public static final int PACKAGE_SIZE = 3;

    private ByteBuffer buffer;
    private int offset;

    /**
     * Number of bytes in this package
     */
    public HeaderEncoder encodedPackageSize(int value) {
        // The cast to short keeps only the low 16 bits, so a size of 70000 is written as 4464.
        buffer.putShort(offset + 0, (short) (value & 0xFFFFF));
        return this;
    }

    /**
     * Specifies the type of package in this message
     */
    public HeaderEncoder encodedPackageType(int value) {
        // Only the low eight bits survive the byte cast, so a type of 300 is written as 44.
        buffer.put(offset + 2, (byte) (value & 0xFFFFF));
        return this;
    }

    public int packageSize() {
        return PACKAGE_SIZE;
    }

    public int packageType() {
        return 0;
    }

    public ByteBuffer buffer() {
        return buffer;
    }

    public int encodedSize() {
        return 0;
    }

    public HeaderEncoder wrap(ByteBuffer buf, int off) {
        this.buffer = buf;
        this.offset = off;
        return this;
    }
}
