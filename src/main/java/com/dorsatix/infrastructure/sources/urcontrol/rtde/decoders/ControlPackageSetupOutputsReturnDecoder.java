/*
 * Reads the reply to an output-setup request. The first payload byte is a recipe id, and the
 * remaining packageSize - 1 bytes are the type list. All reads use absolute indices from the
 * offset stored by wrap, so wrap must be called before either accessor.
 */
package com.dorsatix.infrastructure.sources.urcontrol.rtde.decoders;

import com.dorsatix.infrastructure.sources.urcontrol.rtde.MessageDecoder;

import java.io.IOException;
import java.nio.ByteBuffer;

public class ControlPackageSetupOutputsReturnDecoder implements MessageDecoder {
    public static final int PACKAGE_TYPE = 79;

    private ByteBuffer buffer;
    private int offset;
    private int packageSize;
    private int protocolVersion;

    /**
     * Index in recipe that was set successfully
     */
    public byte outputRecipeId() {
        return buffer.get(offset + 0);
    }

    /**
     * Comma separated type list. {NOT_FOUND} if variables not available.
     */
    public Appendable variableTypes(Appendable appendable) throws IOException {
        int idx = offset + 1;
        // Moves the buffer's position, which other users of the buffer can see, although the loop
        // below reads by absolute index.
        buffer.position(idx);
        // Each byte becomes one char. With packageSize 5, the bytes at offset+1 through offset+4
        // are appended.
        for (int i = 0; i < packageSize - 1; i++) {
            appendable.append((char) buffer.get(offset + 1 + i));
        }
        return appendable;
    }


    public int packageSize() {
        return packageSize;
    }

    public int packageType() {
        return PACKAGE_TYPE;
    }

    public MessageDecoder wrap(
            ByteBuffer buffer, int offset, int packageSize, int protocolVersion) {
        this.buffer = buffer;
        this.offset = offset;
        this.packageSize = packageSize;
        this.protocolVersion = protocolVersion;
        return this;
    }
}
