/*
 * Reads six force doubles from a message block in place. wrap records the buffer and start offset.
 * Each accessor does an absolute getDouble past a 5-byte lead of one int and one byte, so reads
 * leave the buffer position untouched and follow the buffer's byte order. describe formats all six
 * into one comma-separated line.
 */
package com.dorsatix.infrastructure.sources.urcontrol.io.decoder;

import java.io.IOException;
import java.nio.ByteBuffer;

@SuppressWarnings("all")
public final class CalibrationData_RobotStateDecoder extends DecoderFlyweight {

    private ByteBuffer buffer;

    private int offset;

    CalibrationData_RobotStateDecoder() {
    }

    /**
     * blockLength is ignored, and one instance can be rewrapped for each new block.
     */
    @Override
    DecoderFlyweight wrap(ByteBuffer buffer, int offset, int blockLength) {
        this.buffer = buffer;
        this.offset = offset;
        return this;
    }

    @Override
    public void describe(Appendable value) throws IOException {
        value.append("MESSAGE_TYPE_ROBOT_STATE=16").append(", ")
                .append("ROBOT_STATE_PACKAGE_TYPE_NEEDED_FOR_CALIB_DATA=9").append(", ")
                .append("double Fx=").append(String.valueOf(fx())).append(", ")
                .append("double Fy=").append(String.valueOf(fy())).append(", ")
                .append("double Fz=").append(String.valueOf(fz())).append(", ")
                .append("double Frx=").append(String.valueOf(frx())).append(", ")
                .append("double Fry=").append(String.valueOf(fry())).append(", ")
                .append("double Frz=").append(String.valueOf(frz()));
    }

    /**
     * Example: with offset 100, fx sits at 105, fy at 113, and each later value 8 bytes further
     * on, so frz covers bytes 145 to 152.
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

    /**
     * Reading frz, which describe always does, needs the buffer to hold at least offset + 53
     * bytes; past the limit getDouble throws IndexOutOfBoundsException.
     */
    public double frz() {
        final int idx = offset + Integer.BYTES + Byte.BYTES + Double.BYTES + Double.BYTES + Double.BYTES + Double.BYTES + Double.BYTES;
        return buffer.getDouble(idx);
    }

}
