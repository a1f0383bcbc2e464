/*
 * Decodes a masterboard-data robot-state package with absolute reads at fixed offsets past a
 * 5-byte prefix, so the accessors leave the buffer's position alone and may run in any order. The
 * fields, in order, are two int bit masks, two range bytes, two analog input doubles, two domain
 * bytes, two analog output doubles, four floats, a safety-mode byte and a reduced-mode flag.
 * describe prints them all.
 */
package com.dorsatix.infrastructure.sources.urcontrol.io.decoder;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class MasterBoardData_RobotStateDecoder extends DecoderFlyweight {

    private  ByteBuffer buffer;
    private  int offset;

    MasterBoardData_RobotStateDecoder() {
    }

    @Override
    DecoderFlyweight wrap(final ByteBuffer buffer, final int offset, final int blockLength) {
        this.buffer = buffer;
        this.offset = offset;
        return this;
    }


    @Override
    public void describe(final Appendable value) throws IOException {
        value.append("MESSAGE_TYPE_ROBOT_STATE=16").append(", ");
        value.append("ROBOT_STATE_PACKAGE_TYPE_MASTERBOARD_DATA=3").append(", ");
        value.append("int digitalInputBits=").append(String.valueOf(digitalInputBits())).append(", ");
        value.append("int digitalOutputBits=").append(String.valueOf(digitalOutputBits())).append(", ");
        value.append("unsigned char analogInputRange0=").append(String.valueOf(analogInputRange0())).append(", ");;
        value.append("unsigned char analogInputRange1=").append(String.valueOf(analogInputRange1())).append(", ");;
        value.append("double analogInput0=").append(String.valueOf(analogInput0())).append(", ");;
        value.append("double analogInput1=").append(String.valueOf(analogInput1())).append(", ");;
        value.append("char analogOutputDomain0=").append(String.valueOf(analogOutputDomain0())).append(", ");;
        value.append("char analogOutputDomain1").append(String.valueOf(analogOutputDomain1())).append(", ");;
        value.append("double analogOutput0=").append(String.valueOf(analogOutput0())).append(", ");;
        value.append("double analogOutput1=").append(String.valueOf(analogOutput1())).append(", ");;
        value.append("float masterBoardTemperature=").append(String.valueOf(masterBoardTemperature())).append(", ");;
        value.append("float robotVoltage48V=").append(String.valueOf(robotVoltage48V())).append(", ");;
        value.append("float robotCurrent=").append(String.valueOf(robotCurrent())).append(", ");;
        value.append("float masterIOCurrent=").append(String.valueOf(masterIOCurrent())).append(", ");;
        value.append("unsigned char safetyMode=").append(String.valueOf(safetyMode())).append(", ");;
        value.append("uint8_t InReducedMode=").append(String.valueOf(inReducedMode()));;
    }

    /**
     * Each index is a sum of the sizes of the fields before it. Inserting a field means adding its
     * size to the sum in every later accessor.
     */
    public int digitalInputBits() {
        int idx = offset + 4 +
                1;
        final int value = buffer.getInt(idx);

        return value;
    }

    public int digitalOutputBits() {
        int idx = offset + 4 + 1 + 4;
        final int value = buffer.getInt(idx);

        return value;
    }

    /**
     * The range bytes go through the inherited unsignedByte helper and come back as short.
     * analogOutputDomain0/1 instead return the raw signed byte.
     */
    public short analogInputRange0() {
        int idx = offset + 4 + 1 + 4 + 4;
        return unsignedByte(buffer, idx);
    }

    public short analogInputRange1() {
        int idx = offset + 4 + 1 + 4 + 4 + 1;
        return unsignedByte(buffer, idx);
    }

    /**
     * Starts at offset + 15, which is not 8-byte aligned; absolute ByteBuffer reads do not need
     * alignment.
     */
    public double analogInput0() {
        int idx = offset + 4 + 1 + 4 + 4 + 1 + 1;
        return buffer.getDouble(idx);
    }

    public double analogInput1() {
        int idx = offset + 4 + 1 + 4 + 4 + 1 + 1 + 8;
        return buffer.getDouble(idx);
    }

    public byte analogOutputDomain0() {
        int idx = offset + 4 + 1 + 4 + 4 + 1 + 1 + 8 + 8;
        return buffer.get(idx);
    }

    public byte analogOutputDomain1() {
        int idx = offset + 4 + 1 + 4 + 4 + 1 + 1 + 8 + 8 + 1;
        return buffer.get(idx);
    }

    public double analogOutput0() {
        int idx = offset + 4 + 1 + 4 + 4 + 1 + 1 + 8 + 8 + 1 + 1;
        return buffer.getDouble(idx);
    }

    public double analogOutput1() {
        int idx = offset + 4 + 1 + 4 + 4 + 1 + 1 + 8 + 8 + 1 + 1 + 8;
        return buffer.getDouble(idx);
    }

    /**
     * Example: the floats start after 5 + 4 + 4 + 1 + 1 + 8 + 8 + 1 + 1 + 8 + 8 = 49 bytes. So the
     * temperature is at offset + 49, the voltage at 53, the robot current at 57 and the IO current
     * at 61.
     */
    public float masterBoardTemperature() {
        int idx = offset + 4 + 1 + 4 + 4 + 1 + 1 + 8 + 8 + 1 + 1 + 8 + 8;
        return buffer.getFloat(idx);
    }

    public float robotVoltage48V() {
        int idx = offset + 4 + 1 + 4 + 4 + 1 + 1 + 8 + 8 + 1 + 1 + 8 + 8 + 4;
        return buffer.getFloat(idx);
    }

    public float robotCurrent() {
        int idx = offset + 4 + 1 + 4 + 4 + 1 + 1 + 8 + 8 + 1 + 1 + 8 + 8 + 4 + 4;
        return buffer.getFloat(idx);
    }

    public float masterIOCurrent() {
        int idx = offset + 4 + 1 + 4 + 4 + 1 + 1 + 8 + 8 + 1 + 1 + 8 + 8 + 4 + 4 + 4;
        return buffer.getFloat(idx);
    }

    /**
     * Single byte at offset + 65, right after the four floats.
     */
    public short safetyMode() {
        int idx = offset + 4 + 1 + 4 + 4 + 1 + 1 + 8 + 8 + 1 + 1 + 8 + 8 + 4 + 4 + 4 + 4;
        return unsignedByte(buffer, idx);
    }

    public boolean inReducedMode() { // bool
        final int idx = offset + 4 + 1 + 4 + 4 + 1 + 1 + 8 + 8 + 1 + 1 + 8 + 8 + 4 + 4 + 4 + 4 + 1;
        // Reads offset + 66, the last byte this decoder touches. The byte is signed, so only
        // values 1 to 127 give true; 0, and stored values 128 to 255 (which read as negative),
        // give false.
        return buffer.get(idx) > 0;
    }
}
