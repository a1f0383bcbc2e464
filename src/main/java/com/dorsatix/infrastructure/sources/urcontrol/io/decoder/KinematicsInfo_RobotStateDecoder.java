/*
 * Wraps a kinematics-info robot-state package but offers no field accessors. describe writes only
 * the two fixed type labels and never reads the stored buffer or offset.
 */
package com.dorsatix.infrastructure.sources.urcontrol.io.decoder;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class KinematicsInfo_RobotStateDecoder extends DecoderFlyweight {

    private  ByteBuffer buffer;
    private  int offset;

    KinematicsInfo_RobotStateDecoder() {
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
        value.append("ROBOT_STATE_PACKAGE_TYPE_KINEMATICS_INFO = 5");
    }
}
