/*
 * Reads a pose of six doubles (X, Y, Z, Rx, Ry, Rz) straight from a wrapped buffer, without
 * copying. wrap stores the buffer and offset. Each accessor computes an absolute index from 5 lead
 * bytes (one int, one byte) plus 8 bytes per earlier value, then calls getDouble, so the buffer
 * position never moves. describe renders all six into a comma-separated line.
 */
package com.dorsatix.infrastructure.sources.urcontrol.io.decoder;

import java.io.IOException;
import java.nio.ByteBuffer;

@SuppressWarnings("all")
public final class CartesianInfo_RobotStateDecoder extends DecoderFlyweight {

    private ByteBuffer buffer;

    private int offset;

    CartesianInfo_RobotStateDecoder() {
    }

    /**
     * blockLength goes unused; returning this lets a wrap be chained straight into a read.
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
                .append("ROBOT_STATE_PACKAGE_TYPE_CARTESIAN_INFO=4").append(", ")
                .append("double X=").append(String.valueOf(x())).append(", ")
                .append("double Y=").append(String.valueOf(y())).append(", ")
                .append("double Z=").append(String.valueOf(z())).append(", ")
                .append("double Rx=").append(String.valueOf(rx())).append(", ")
                .append("double Ry=").append(String.valueOf(ry())).append(", ")
                .append("double Rz=").append(String.valueOf(rz()));
    }

    /**
     * Example at offset 0: x at 5, y at 13, z at 21, rx at 29, ry at 37 and rz at 45.
     */
    public double x() {
        final int idx = offset + Integer.BYTES + Byte.BYTES;
        return buffer.getDouble(idx);
    }

    public double y() {
        final int idx = offset + Integer.BYTES + Byte.BYTES + Double.BYTES;
        return buffer.getDouble(idx);
    }

    public double z() {
        final int idx = offset + Integer.BYTES + Byte.BYTES + Double.BYTES + Double.BYTES;
        return buffer.getDouble(idx);
    }

    public double rx() {
        final int idx = offset + Integer.BYTES + Byte.BYTES + Double.BYTES + Double.BYTES + Double.BYTES;
        return buffer.getDouble(idx);
    }

    public double ry() {
        final int idx = offset + Integer.BYTES + Byte.BYTES + Double.BYTES + Double.BYTES + Double.BYTES + Double.BYTES;
        return buffer.getDouble(idx);
    }

    /**
     * rz ends 53 bytes past offset, so a shorter buffer makes getDouble throw
     * IndexOutOfBoundsException.
     */
    public double rz() {
        final int idx = offset + Integer.BYTES + Byte.BYTES + Double.BYTES + Double.BYTES + Double.BYTES + Double.BYTES + Double.BYTES;
        return buffer.getDouble(idx);
    }

}
