/*
 * Writes the output-setup request payload: an eight-byte double at the offset, followed by the raw
 * config bytes. config records how many bytes it wrote, so encodedSize reports 8 plus that count,
 * which EncodePipeline uses for the header size and buffer limit. Both setters use absolute
 * indices, so they can be called in either order.
 */
package com.dorsatix.infrastructure.sources.urcontrol.rtde.encoders;

import com.dorsatix.infrastructure.sources.urcontrol.rtde.MessageEncoder;

import java.nio.ByteBuffer;

public class ControlPackageSetupOutputsEncoder implements MessageEncoder {
    public static final int PACKAGE_TYPE = 79;

    private ByteBuffer buffer;
    private int offset;
    private int configSizeEncoded;


    /**
     * Interval in percentage of controller frequency
     */
    public ControlPackageSetupOutputsEncoder frequency(double value) {
        buffer.putDouble(offset + 0, value);
        return this;
    }


    /**
     * Comma seperated list of output variables
     */
    public ControlPackageSetupOutputsEncoder config(byte[] value) {
        for (int i = 0; i < value.length; i++) {
            byte v = value[i];
            buffer.put(offset + 8 + i, v);
        }
        // wrap does not reset this count, so a later message that skips config reuses the previous
        // length.
        configSizeEncoded = value.length;
        return this;
    }


    public int encodedSize() {
        return 8 + configSizeEncoded;
    }

    public int packageSize() {
        return -8;
    }

    public int packageType() {
        return PACKAGE_TYPE;
    }

    public ByteBuffer buffer() {
        return buffer;
    }

    public ControlPackageSetupOutputsEncoder wrap(ByteBuffer buf, int off) {
        this.buffer = buf;
        this.offset = off;
        return this;
    }
}
