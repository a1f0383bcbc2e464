/*
 * Reads a data package. Payload byte 0 is a recipe id and the rest is packed variable data.
 * variables copies those packageSize - 1 bytes into the start of a caller's array and returns the
 * count. variablesSize gives the same count, so callers can size the array.
 */
package com.dorsatix.infrastructure.sources.urcontrol.rtde.decoders;

import com.dorsatix.infrastructure.sources.urcontrol.rtde.MessageDecoder;

import java.nio.ByteBuffer;

public class DataPackageDecoder implements MessageDecoder {
    public static final int PACKAGE_TYPE = 85;

    private ByteBuffer buffer;
    private int offset;
    private int packageSize;
    private int protocolVersion;

    /**
     * Identification number from the recipe
     */
    public byte recipeId() {
        return buffer.get(offset + 0);
    }

    public int variablesSize() {
        return packageSize - 1;
    }

    /**
     * Variable data where consecutive set of packed values listed in order as given in the message RTDE_control_package_setup_outputs_return
     */
    public int variables(byte[] dst) {
        // The relative bulk get leaves the position at offset + packageSize. The destination must
        // hold at least packageSize - 1 bytes, or get throws.
        buffer.position(offset + 1);
        buffer.get(dst, 0, packageSize - 1);
        return packageSize - 1;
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
