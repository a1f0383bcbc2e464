/*
 * Reads the one-byte reply to a start request. wrap keeps only the buffer and offset and ignores
 * the size and version passed in. packageSize always reports 1.
 */
package com.dorsatix.infrastructure.sources.urcontrol.rtde.decoders;

import com.dorsatix.infrastructure.sources.urcontrol.rtde.MessageDecoder;

import java.nio.ByteBuffer;

public class ControlPackageStartReturnDecoder implements MessageDecoder {
    public static final int PACKAGE_TYPE = 83;

    private ByteBuffer buffer;
    private int offset;


    /**
     * Whether the controller has succesfully started
     */
    public byte accepted() {
        // Absolute read, so the buffer's position is left untouched.
        return buffer.get(offset + 0);
    }



    public int packageSize() {
        return 1;
    }

    public int packageType() {
        return PACKAGE_TYPE;
    }

    public ControlPackageStartReturnDecoder wrap(
            ByteBuffer buffer, int offset, int packageSize, int protocolVersion) {
        this.buffer = buffer;
        this.offset = offset;
        return this;
    }
}
