/*
 * Reads the fields of an error code robot message in place from the shared buffer, in the buffer's
 * byte order. wrap records where the body starts, and each accessor reads its field at a fixed
 * distance from there. describe writes the message and type markers, then every field as text.
 */
package com.dorsatix.infrastructure.sources.urcontrol.io.decoder;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class ErrorCode_RobotMessageDecoder extends DecoderFlyweight {

    private  ByteBuffer buffer;
    private  int offset;

    ErrorCode_RobotMessageDecoder() {
    }

    @Override
    DecoderFlyweight wrap(final ByteBuffer buffer, final int offset, final int blockLength) {
        // The block length is not kept; the fields are read from offset onward.
        this.buffer = buffer;
        this.offset = offset;
        return this;
    }

    @Override
    public void describe(final Appendable value) throws IOException {
        value.append("MESSAGE_TYPE_ROBOT_MESSAGE=20").append(", ");
        value.append("ROBOT_MESSAGE_TYPE_ERROR_CODE=6").append(", ");
        value.append("int robotMessageCode=").append(String.valueOf(robotMessageCode())).append(", ");
        value.append("int robotMessageArgument=").append(String.valueOf(robotMessageArgument())).append(", ");
        value.append("int robotMessageReportLevel=").append(String.valueOf(robotMessageReportLevel())).append(", ");
        value.append("uint8_t robotMessageDataType=").append(String.valueOf(robotMessageDataType())).append(", ");
        value.append("uint32_t robotMessageData=").append(robotMessageData());
    }

    public int robotMessageCode() {
        int idx = offset;
        return buffer.getInt(idx);
    }

    public int robotMessageArgument() {
        int idx = offset + 4;
        return buffer.getInt(idx);
    }

    public int robotMessageReportLevel() {
        int idx = offset + 4 + 4;
        return buffer.getInt(idx);
    }

    public short robotMessageDataType() {
        int idx = offset + 4 + 4 + 4;
        return unsignedByte(buffer, idx);
    }

    public String robotMessageData() {
        // With offset 100 the fields sit at 100, 104, 108, 112 and 113. The data type read at 112
        // tells dataAsString how to read the data.
        int idx = offset + 4 + 4 + 4 + 1;
        return dataAsString(buffer, robotMessageDataType(), idx);
    }
}
