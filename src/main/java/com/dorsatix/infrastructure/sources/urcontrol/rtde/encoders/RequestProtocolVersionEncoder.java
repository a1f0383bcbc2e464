/*
 * Writes the two-byte payload of a protocol version request at the offset given to wrap.
 * encodedSize is the fixed PACKAGE_SIZE of 2, so with the header the whole message is five bytes
 * long.
 */
package com.dorsatix.infrastructure.sources.urcontrol.rtde.encoders;

import com.dorsatix.infrastructure.sources.urcontrol.rtde.MessageEncoder;

import java.nio.ByteBuffer;

public class RequestProtocolVersionEncoder implements MessageEncoder {
    public static final int PACKAGE_TYPE = 86;
    public static final int PACKAGE_SIZE = 2;

    private ByteBuffer buffer;
    private int offset;

    /**
     * Version of target protocol
     */
    public RequestProtocolVersionEncoder protocolVersion(int value) {
        // The short cast keeps the low 16 bits. Under the default big-endian order, version 2 is
        // written as bytes 0x00 0x02.
        buffer.putShort(offset + 0, (short) (value & 0xFFFFF));
        return this;
    }



    public int packageSize() {
        return PACKAGE_SIZE;
    }

    public int packageType() {
        return PACKAGE_TYPE;
    }

    public ByteBuffer buffer() {
        return buffer;
    }

    public int encodedSize() {
        return PACKAGE_SIZE;
    }

    public MessageEncoder wrap(ByteBuffer buf, int off) {
        this.buffer = buf;
        this.offset = off;
        return this;
    }
}
