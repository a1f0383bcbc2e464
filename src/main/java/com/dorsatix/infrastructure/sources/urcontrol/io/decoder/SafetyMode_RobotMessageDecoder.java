/*
 * Reads a safety-mode robot message from a ByteBuffer, starting at the offset given to wrap. Its
 * layout is a 4-byte code at +0, a 4-byte argument at +4, a 1-byte mode type at +8 and report data
 * from +9. Every read is absolute, so the buffer's position is untouched, and describe prints all
 * four fields in that order.
 */
package com.dorsatix.infrastructure.sources.urcontrol.io.decoder;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class SafetyMode_RobotMessageDecoder extends DecoderFlyweight {

    private  ByteBuffer buffer;
    private  int offset;

    SafetyMode_RobotMessageDecoder() {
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
        value.append("ROBOT_MESSAGE_TYPE_SAFETY_MODE=5").append(", ");
        value.append("int robotMessageCode=").append(String.valueOf(robotMessageCode())).append(", ");
        value.append("int robotMessageArgument=").append(String.valueOf(robotMessageArgument())).append(", ");
        value.append("uint8_t safetyModeType=").append(String.valueOf(safetyModeType())).append(", ");
        value.append("uint32_t reportData=").append(reportData());
    }

    public int robotMessageCode() {
        int idx = offset;
        return buffer.getInt(idx);
    }

    public int robotMessageArgument() {
        int idx = offset + 4;
        return buffer.getInt(idx);
    }

    public short safetyModeType() {
        int idx = offset + 4 + 4;
        // The mode is read through the shared unsignedByte helper and returned as a short, so its
        // value cannot come out negative.
        return unsignedByte(buffer, idx);
    }

    // uint32_t reportDataType, then uint32_t reportData
    public String reportData() {
        // The report data starts right after the one-byte mode type; its formatting is left to the
        // shared dataFieldAsString helper.
        int idx = offset + 4 + 4 + 1;
        return dataFieldAsString(buffer, idx);
    }
}
