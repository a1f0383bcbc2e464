/*
 * Reads joint limits and a robot type from a wrapped block without copying. After a 5-byte lead of
 * one int and one byte, the limits come as six min/max double pairs of 16 bytes each. robotType
 * sits further on, past regions this class does not decode. Accessors use absolute gets, so the
 * buffer position never moves. describe prints all twelve limits and the type.
 */
package com.dorsatix.infrastructure.sources.urcontrol.io.decoder;

import java.io.IOException;
import java.nio.ByteBuffer;

@SuppressWarnings("all")
public final class ConfigurationData_RobotStateDecoder extends DecoderFlyweight {

    private ByteBuffer buffer;

    private int offset;

    ConfigurationData_RobotStateDecoder() {
    }

    @Override
    DecoderFlyweight wrap(ByteBuffer buffer, int offset, int blockLength) {
        this.buffer = buffer;
        this.offset = offset;
        return this;
    }

    @Override
    public void describe(Appendable value) throws IOException {
        value.append("MESSAGE_TYPE_ROBOT_STATE=16").append(", ")
                .append("ROBOT_STATE_PACKAGE_TYPE_CONFIGURATION_DATA=6").append(", ")
                .append("double jointMinLimit[0]=").append(String.valueOf(jointMinLimit(0))).append(", ")
                .append("double jointMaxLimit[0]=").append(String.valueOf(jointMaxLimit(0))).append(", ")
                .append("double jointMinLimit[1]=").append(String.valueOf(jointMinLimit(1))).append(", ")
                .append("double jointMaxLimit[1]=").append(String.valueOf(jointMaxLimit(1))).append(", ")
                .append("double jointMinLimit[2]=").append(String.valueOf(jointMinLimit(2))).append(", ")
                .append("double jointMaxLimit[2]=").append(String.valueOf(jointMaxLimit(2))).append(", ")
                .append("double jointMinLimit[3]=").append(String.valueOf(jointMinLimit(3))).append(", ")
                .append("double jointMaxLimit[3]=").append(String.valueOf(jointMaxLimit(3))).append(", ")
                .append("double jointMinLimit[4]=").append(String.valueOf(jointMinLimit(4))).append(", ")
                .append("double jointMaxLimit[4]=").append(String.valueOf(jointMaxLimit(4))).append(", ")
                .append("double jointMinLimit[5]=").append(String.valueOf(jointMinLimit(5))).append(", ")
                .append("double jointMaxLimit[5]=").append(String.valueOf(jointMaxLimit(5))).append(", ")
                .append("int robotType=").append(String.valueOf(robotType()));
    }

    /**
     * The minimum comes first in each joint's pair. Example: jointIdx 2 at offset 0 gives 5 + 32 =
     * 37. jointIdx is not checked, so values above 5 read later bytes.
     */
    public double jointMinLimit(int jointIdx) {
        final int idx = offset + Integer.BYTES + Byte.BYTES + jointIdx * 16;
        return buffer.getDouble(idx);
    }

    /**
     * Each maximum follows its minimum by 8 bytes; jointIdx 2 at offset 0 reads byte 45.
     */
    public double jointMaxLimit(int jointIdx) {
        final int idx = offset + Integer.BYTES + Byte.BYTES + Double.BYTES + jointIdx * 16;
        return buffer.getDouble(idx);
    }

    public int robotType() {
        // The sum comes to offset + 437. It adds the 5 lead bytes, the 96-byte limit table above,
        // another 96 bytes, five doubles (40), four 48-byte blocks (192) and two ints (8).
        final int idx = offset + Integer.BYTES + Byte.BYTES + 96 + 96 + Double.BYTES + Double.BYTES + Double.BYTES + Double.BYTES + Double.BYTES + 48 + 48 + 48 + 48 + Integer.BYTES + Integer.BYTES;
        return buffer.getInt(idx);
    }

}
