/*
 * Gives a reusable read-only view of one robot-mode-data package inside a shared ByteBuffer. wrap
 * stores the buffer and start offset and ignores blockLength. Each accessor then reads one byte at
 * a fixed distance from that offset with an absolute get, so the buffer's position is never moved.
 * describe calls every accessor to build a comma-separated text of the package. wrap must run
 * before any accessor, and the same instance can be rewrapped for the next package.
 */
package com.dorsatix.infrastructure.sources.urcontrol.io.decoder;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class RobotModeData_RobotStateDecoder extends DecoderFlyweight {

    /**
     * Not final, so that wrap can point this instance at a new buffer and offset for each package.
     */
    private  ByteBuffer buffer;
    private  int offset;

    RobotModeData_RobotStateDecoder() {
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
        value.append("ROBOT_STATE_PACKAGE_TYPE_ROBOT_MODE_DATA=0").append(", ");
        value.append("bool isRobotPowerOn=").append(String.valueOf(isRobotPowerOn())).append(", ");
        value.append("bool isEmergencyStopped=").append(String.valueOf(isEmergencyStopped())).append(", ");
        value.append("bool isProtectiveStopped=").append(String.valueOf(isProtectiveStopped())).append(", ");
        value.append("bool isProgramRunning=").append(String.valueOf(isProgramRunning())).append(", ");
        value.append("bool isProgramPaused=").append(String.valueOf(isProgramPaused())).append(", ");
        value.append("unsigned char robotMode=").append(String.valueOf(robotMode()));
    }

    public boolean isRobotPowerOn() {
        // 4 + 1 + 8 + 1 + 1 puts the power flag 15 bytes past the offset, and the next five flags
        // sit at 16 to 20. A flag is true only for a positive byte, so a byte of 0x80 or more,
        // read signed, counts as false.
        int idx = offset + 4 + 1 + 8 + 1 + 1;
        return buffer.get(idx) > 0;
    }

    public boolean isEmergencyStopped() {
        int idx = offset + 4 + 1 + 8 + 1 + 1 + 1;
        return buffer.get(idx) > 0;
    }

    public boolean isProtectiveStopped() {
        int idx = offset + 4 + 1 + 8 + 1 + 1 + 1 + 1;
        return buffer.get(idx) > 0;
    }

    public boolean isProgramRunning() {
        int idx = offset + 4 + 1 + 8 + 1 + 1 + 1 + 1 + 1;
        return buffer.get(idx) > 0;
    }

    public boolean isProgramPaused() {
        int idx = offset + 4 + 1 + 8 + 1 + 1 + 1 + 1 + 1 + 1;
        return buffer.get(idx) > 0;
    }

    // -1 (NO_CONTROLLER) ... 7 (RUNNING), so read signed
    public byte robotMode() {
        // The mode sits 21 bytes past the offset, right after the last flag, and describe prints
        // it with its sign.
        int idx = offset + 4 + 1 + 8 + 1 + 1 + 1 + 1 + 1 + 1 + 1;
        return buffer.get(idx);
    }
}
