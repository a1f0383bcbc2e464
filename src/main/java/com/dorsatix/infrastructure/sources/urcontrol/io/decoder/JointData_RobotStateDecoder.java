/*
 * Decodes a joint-data robot-state package holding six joint records laid back to back after a
 * 5-byte prefix at the wrapped offset. Each accessor takes a joint index and does an absolute read
 * at offset + 5 + field offset + jointIdx * JOINT_DATA_SIZE. Reads never move the buffer's
 * position, so they can run in any order. describe walks joints 0 to 5 for each field in turn.
 */
package com.dorsatix.infrastructure.sources.urcontrol.io.decoder;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class JointData_RobotStateDecoder extends DecoderFlyweight {

    /**
     * Bytes per joint record, used as the stride. The accessors read only the first 36 bytes
     * (three doubles, then three floats), so the last 5 bytes of each record are stepped over.
     */
    private static final int JOINT_DATA_SIZE = 41;

    private  ByteBuffer buffer;
    private  int offset;

    JointData_RobotStateDecoder() {
    }

    /**
     * Keeps only the buffer and offset and returns this, so one instance can be rewrapped for each
     * package. blockLength is dropped, so no accessor checks its index against it.
     */
    JointData_RobotStateDecoder wrap(final ByteBuffer buffer, final int offset, final int blockLength) {
        this.buffer = buffer;
        this.offset = offset;
        return this;
    }

    @Override
    public void describe(final Appendable value) throws IOException {
        value.append("MESSAGE_TYPE_ROBOT_STATE=16").append(", ");
        value.append("ROBOT_STATE_PACKAGE_TYPE_JOINT_DATA=1").append(", ");
        // Every value is read from the buffer at call time, so the text reflects the bytes as they
        // are when describe runs.
        value.append("double q_actual[0]=").append(String.valueOf(qActual(0))).append(", ");;
        value.append("double q_actual[1]=").append(String.valueOf(qActual(1))).append(", ");;
        value.append("double q_actual[2]=").append(String.valueOf(qActual(2))).append(", ");;
        value.append("double q_actual[3]=").append(String.valueOf(qActual(3))).append(", ");;
        value.append("double q_actual[4]=").append(String.valueOf(qActual(4))).append(", ");;
        value.append("double q_actual[5]=").append(String.valueOf(qActual(5))).append(", ");;
        value.append("double q_target[0]=").append(String.valueOf(qTarget(0))).append(", ");;
        value.append("double q_target[1]=").append(String.valueOf(qTarget(1))).append(", ");;
        value.append("double q_target[2]=").append(String.valueOf(qTarget(2))).append(", ");;
        value.append("double q_target[3]=").append(String.valueOf(qTarget(3))).append(", ");;
        value.append("double q_target[4]=").append(String.valueOf(qTarget(4))).append(", ");;
        value.append("double q_target[5]=").append(String.valueOf(qTarget(5))).append(", ");;
        value.append("double qd_actual[0]=").append(String.valueOf(qdActual(0))).append(", ");;
        value.append("double qd_actual[1]=").append(String.valueOf(qdActual(1))).append(", ");;
        value.append("double qd_actual[2]=").append(String.valueOf(qdActual(2))).append(", ");;
        value.append("double qd_actual[3]=").append(String.valueOf(qdActual(3))).append(", ");;
        value.append("double qd_actual[4]=").append(String.valueOf(qdActual(4))).append(", ");;
        value.append("double qd_actual[5]=").append(String.valueOf(qdActual(5))).append(", ");;
        value.append("float I_actual[0]=").append(String.valueOf(iActual(0))).append(", ");;
        value.append("float I_actual[1]=").append(String.valueOf(iActual(1))).append(", ");;
        value.append("float I_actual[2]=").append(String.valueOf(iActual(2))).append(", ");;
        value.append("float I_actual[3]=").append(String.valueOf(iActual(3))).append(", ");;
        value.append("float I_actual[4]=").append(String.valueOf(iActual(4))).append(", ");;
        value.append("float I_actual[5]=").append(String.valueOf(iActual(5))).append(", ");;
        value.append("float V_actual[0]=").append(String.valueOf(vActual(0))).append(", ");;
        value.append("float V_actual[1]=").append(String.valueOf(vActual(1))).append(", ");;
        value.append("float V_actual[2]=").append(String.valueOf(vActual(2))).append(", ");;
        value.append("float V_actual[3]=").append(String.valueOf(vActual(3))).append(", ");;
        value.append("float V_actual[4]=").append(String.valueOf(vActual(4))).append(", ");;
        value.append("float V_actual[5]=").append(String.valueOf(vActual(5))).append(", ");;
        value.append("float T_motor[0]=").append(String.valueOf(tMotor(0))).append(", ");;
        value.append("float T_motor[1]=").append(String.valueOf(tMotor(1))).append(", ");;
        value.append("float T_motor[2]=").append(String.valueOf(tMotor(2))).append(", ");;
        value.append("float T_motor[3]=").append(String.valueOf(tMotor(3))).append(", ");;
        value.append("float T_motor[4]=").append(String.valueOf(tMotor(4))).append(", ");;
        value.append("float T_motor[5]=").append(String.valueOf(tMotor(5)));;
    }

    /**
     * Example: qActual(2) reads the double at offset + 5 + 82 = offset + 87. jointIdx is not
     * range-checked; any index whose read runs past the buffer's limit throws
     * IndexOutOfBoundsException.
     */
    public double qActual(int jointIdx) {
        int idx = offset +
                4+
                1+
                (jointIdx * JOINT_DATA_SIZE);
        final double value = buffer.getDouble(idx);

        return value;
    }

    /**
     * Second field of a record, 8 bytes after qActual, so joint 0 is at offset + 13.
     */
    public double qTarget(int jointIdx) {
        int idx = offset + 4 + 1 + 8 + (jointIdx * JOINT_DATA_SIZE);
        final double value = buffer.getDouble(idx);

        return value;
    }

    public double qdActual(int jointIdx) {
        int idx = offset + 4 + 1 + 8 + 8 + (jointIdx * JOINT_DATA_SIZE);
        final double value = buffer.getDouble(idx);

        return value;
    }

    /**
     * First float, after the three doubles: offset + 29 for joint 0.
     */
    public float iActual(int jointIdx) {
        int idx = offset + 4 + 1 + 8 + 8 + 8 + (jointIdx * JOINT_DATA_SIZE);
        final float value = buffer.getFloat(idx);

        return value;
    }

    public float vActual(int jointIdx) {
        int idx = offset + 4 + 1 + 8 + 8 + 8 + 4 + (jointIdx * JOINT_DATA_SIZE);
        final float value = buffer.getFloat(idx);

        return value;
    }

    /**
     * Last field read. For joint 5 it sits at offset + 37 + 205 = offset + 242 and ends at offset
     * + 245, inside the six records that end at offset + 251.
     */
    public float tMotor(int jointIdx) {
        int idx = offset + 4 + 1 + 8 + 8 + 8 + 4 + 4 + (jointIdx * JOINT_DATA_SIZE);
        final float value = buffer.getFloat(idx);

        return value;
    }
}
