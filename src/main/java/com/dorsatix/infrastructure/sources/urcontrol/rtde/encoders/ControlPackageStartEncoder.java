/*
 * Describes the start request, which has no payload. encodedSize is 0, so EncodePipeline emits
 * only the three-byte header with type 83. wrap only records the buffer and offset.
 */
package com.dorsatix.infrastructure.sources.urcontrol.rtde.encoders;

import com.dorsatix.infrastructure.sources.urcontrol.rtde.MessageEncoder;

import java.nio.ByteBuffer;

public class ControlPackageStartEncoder implements MessageEncoder {
    public static final int PACKAGE_TYPE = 83;
    public static final int PACKAGE_SIZE = 0;


    private ByteBuffer buffer;
    private int offset;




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

    public ControlPackageStartEncoder wrap(ByteBuffer buf, int off) {
        this.buffer = buf;
        this.offset = off;
        return this;
    }
}
