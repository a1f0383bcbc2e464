package com.dorsatix.infrastructure.IoT.encoder;

import com.dorsatix.application.delivery.Channel;
import com.dorsatix.infrastructure.IoT.CloudMessage;
import com.dorsatix.infrastructure.sources.urcontrol.client.RCEvent;

public class MetricsJointLoad extends RCEventEncoder {
  @Override
  public boolean test(AssemblyFacilities facilities, RCEvent event) {
    return (
        facilities.isConfigured("metricsJointLoad") &&
            event.meta().contains("ROBOT_STATE_PACKAGE_TYPE_JOINT_DATA")
    );
  }

  @Override
  public void encode(RCEvent event, final AssemblyFacilities facilities, Channel.SourceCallback<CloudMessage> consumer) {
    final long messageNumber = facilities.messageNumIncrementAndGet();

    final String type = "metricsJointLoad";
    MessageBuilder messageBuilder = messageBuilder(messageNumber, type);
    final String tMotorPropKey = "T_motor";
    messageBuilder.objMsg(tMotorPropKey, String.format(
        "[ %s, %s, %s, %s, %s, %s ]",
        event.selectFloatAt(tMotorPropKey, 0),
        event.selectFloatAt(tMotorPropKey, 1),
        event.selectFloatAt(tMotorPropKey, 2),
        event.selectFloatAt(tMotorPropKey, 3),
        event.selectFloatAt(tMotorPropKey, 4),
        event.selectFloatAt(tMotorPropKey, 5)
    ));

    final int deduplicationHint = reserveDeduplicationId(type);

    consumer.accept(messageBuilder.createCycledMessage(
        messageNumber,
        deduplicationHint,
        type
    ));
  }
}
