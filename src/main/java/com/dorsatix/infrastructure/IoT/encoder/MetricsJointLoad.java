/*
 * Sends the six per-joint T_motor values of a joint data package as one cycled "metricsJointLoad"
 * message when that type is configured. The six floats, at indexes 0 to 5, are formatted into a
 * bracketed, comma-separated text such as "[ 1.5, 2.0, 0.0, 0.0, 0.0, 0.0 ]". That text is passed
 * through objMsg rather than as a text field.
 */
package com.dorsatix.infrastructure.IoT.encoder;

import com.dorsatix.application.delivery.Channel;
import com.dorsatix.infrastructure.IoT.CloudMessage;
import com.dorsatix.infrastructure.sources.urcontrol.client.RCEvent;

public class MetricsJointLoad extends RCEventEncoder {

    @Override
    public boolean test(AssemblyFacilities ctx, RCEvent event) {
        return ctx.isConfigured("metricsJointLoad")
                && event.meta().contains("ROBOT_STATE_PACKAGE_TYPE_JOINT_DATA");
    }

    @Override
    public void encode(RCEvent event, AssemblyFacilities ctx, Channel.SourceCallback<CloudMessage> consumer) {
        long seq = ctx.messageNumIncrementAndGet();

        String type = "metricsJointLoad";
        MessageBuilder message = messageBuilder(seq, type);
        message.objMsg(
                "T_motor", String.format("[ %s, %s, %s, %s, %s, %s ]",
                        event.selectFloatAt("T_motor", 0), event.selectFloatAt("T_motor", 1), event.selectFloatAt("T_motor", 2),
                        event.selectFloatAt("T_motor", 3), event.selectFloatAt("T_motor", 4), event.selectFloatAt("T_motor", 5)
                ));
        consumer.accept(message.createCycledMessage(seq, type));
    }
}
