/*
 * Reads the three-byte header in front of each package: a two-byte size at the offset and a
 * one-byte type after it. DecodePipeline subtracts PACKAGE_SIZE from the decoded size to get the
 * payload length, so that size includes these header bytes.
 */
package com.dorsatix.infrastructure.sources.urcontrol.rtde.decoders;

import com.dorsatix.infrastructure.sources.urcontrol.rtde.MessageDecoder;

import java.nio.ByteBuffer;

public class HeaderDecoder implements MessageDecoder {
    public static final int PACKAGE_SIZE = 3;
    
    
    private ByteBuffer buffer;
    private int offset;

    /**
     * Number of bytes in this package
     */
    public int decodedPackageSize() {
        // getShort uses the buffer's byte order and sign-extends, so sizes above 32767 come back
        // negative.
        return buffer.getShort(offset + 0);
    }


    /**
     * Specifies the type of package in this message
     */
    public int decodedPackageType() {
        // The byte is sign-extended too, so a type of 200 reads as -56.
        return buffer.get(offset + 2);
    }

    public int packageSize() {
        return PACKAGE_SIZE;
    }

    public int packageType() {
        return 0;
    }

    public MessageDecoder wrap(
            ByteBuffer buffer, int offset, int packageSize, int protocolVersion) {
        this.buffer = buffer;
        this.offset = offset;
        return this;
    }
}
