/*
 * Reads a version robot message, whose layout is a one-byte project-name length, that many name
 * bytes, a major byte, a minor byte and a 4-byte bugfix int. Because the name has a variable
 * length, every version accessor reads the length byte again to find its own field. describe
 * prints the three version numbers but not the name.
 */
package com.dorsatix.infrastructure.sources.urcontrol.io.decoder;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class Version_RobotMessageDecoder extends DecoderFlyweight {

    private  ByteBuffer buffer;
    private  int offset;

    Version_RobotMessageDecoder() {
    }

    @Override
    DecoderFlyweight wrap(final ByteBuffer buffer, final int offset, final int blockLength) {
        this.buffer = buffer;
        this.offset = offset;
        return this;
    }

    @Override
    public void describe(final Appendable value) throws IOException {
        value.append("MESSAGE_TYPE_ROBOT_MESSAGE=20").append(", ");
        value.append("ROBOT_MESSAGE_TYPE_VERSION=3").append(", ");
        value.append("uint8_t majorVersion=").append(String.valueOf(majorVersion())).append(", ");
        value.append("uint8_t minorVersion=").append(String.valueOf(minorVersion())).append(", ");
        value.append("int bugfixVersion=").append(String.valueOf(bugfixVersion()));
    }

    // uint8_t projectNameSize, then the project name
    private int projectNameSize() {
        int idx = offset;
        return unsignedByte(buffer, idx);
    }

    public short majorVersion() {
        // For a name length of 5, major is at offset + 6, minor at offset + 7, and bugfix spans
        // offset + 8 to 11.
        int idx = offset + 1 + projectNameSize();
        return unsignedByte(buffer, idx);
    }

    public short minorVersion() {
        int idx = offset + 1 + projectNameSize() + 1;
        return unsignedByte(buffer, idx);
    }

    public int bugfixVersion() {
        int idx = offset + 1 + projectNameSize() + 1 + 1;
        return buffer.getInt(idx);
    }
}
