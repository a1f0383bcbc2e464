/*
 * Reads seven doubles, six force values and robotDexterity, in place from a wrapped block. wrap
 * keeps the buffer and offset and ignores blockLength. Each accessor adds the 5 lead bytes (one
 * int, one byte) plus 8 bytes per preceding double to the offset and uses an absolute getDouble,
 * leaving the buffer position unchanged. describe joins all seven into one line by calling every
 * accessor, so the block must hold at least 61 bytes past offset.
 */
package com.dorsatix.infrastructure.sources.urcontrol.io.decoder;

import java.io.IOException;
import java.nio.ByteBuffer;

@SuppressWarnings("all")
public final class ForceModeData_RobotStateDecoder extends DecoderFlyweight {

    private ByteBuffer buffer;

    private int offset;

    ForceModeData_RobotStateDecoder() {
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
                .append("ROBOT_STATE_PACKAGE_TYPE_FORCE_MODE_DATA=7").append(", ")
                .append("double Fx=").append(String.valueOf(fx())).append(", ")
                .append("double Fy=").append(String.valueOf(fy())).append(", ")
                .append("double Fz=").append(String.valueOf(fz())).append(", ")
                .append("double Frx=").append(String.valueOf(frx())).append(", ")
                .append("double Fry=").append(String.valueOf(fry())).append(", ")
                .append("double Frz=").append(String.valueOf(frz())).append(", ")
                .append("double robotDexterity=").append(String.valueOf(robotDexterity()));
    }

    /**
     * Example at offset 20: fx at 25, fy at 33, fz at 41, frx at 49, fry at 57 and frz at 65.
     */
    public double fx() {
        final int idx = offset + Integer.BYTES + Byte.BYTES;
        return buffer.getDouble(idx);
    }

    public double fy() {
        final int idx = offset + Integer.BYTES + Byte.BYTES + Double.BYTES;
        return buffer.getDouble(idx);
    }

    public double fz() {
        final int idx = offset + Integer.BYTES + Byte.BYTES + Double.BYTES + Double.BYTES;
        return buffer.getDouble(idx);
    }

    public double frx() {
        final int idx = offset + Integer.BYTES + Byte.BYTES + Double.BYTES + Double.BYTES + Double.BYTES;
        return buffer.getDouble(idx);
    }

    public double fry() {
        final int idx = offset + Integer.BYTES + Byte.BYTES + Double.BYTES + Double.BYTES + Double.BYTES + Double.BYTES;
        return buffer.getDouble(idx);
    }

    public double frz() {
        final int idx = offset + Integer.BYTES + Byte.BYTES + Double.BYTES + Double.BYTES + Double.BYTES + Double.BYTES + Double.BYTES;
        return buffer.getDouble(idx);
    }

    /**
     * Follows the six force doubles, at offset + 5 + 48 = offset + 53.
     */
    public double robotDexterity() {
        final int idx = offset + Integer.BYTES + Byte.BYTES + Double.BYTES + Double.BYTES + Double.BYTES + Double.BYTES + Double.BYTES + Double.BYTES;
        return buffer.getDouble(idx);
    }

}
