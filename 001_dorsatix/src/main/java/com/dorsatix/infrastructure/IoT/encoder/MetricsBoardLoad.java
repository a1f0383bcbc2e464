package com.dorsatix.infrastructure.IoT.encoder;

import com.dorsatix.application.delivery.Channel;
import com.dorsatix.infrastructure.IoT.CloudMessage;
import com.dorsatix.infrastructure.sources.urcontrol.client.RCEvent;

public class MetricsBoardLoad extends RCEventEncoder {
  @Override
  public boolean test(AssemblyFacilities facilities, RCEvent event) {
    return (
        facilities.isConfigured("metricsBoardLoad") &&
            event.meta().contains("ROBOT_STATE_PACKAGE_TYPE_MASTERBOARD_DATA")
    );
  }

  @Override
  public void encode(RCEvent event, final AssemblyFacilities facilities, Channel.SourceCallback<CloudMessage> consumer) {
    final long messageNumber = facilities.messageNumIncrementAndGet();

    final float masterBoardTemperature = event.selectFloat("masterBoardTemperature");
    final float robotVoltage48V = event.selectFloat("robotVoltage48V");
    final float robotCurrent = event.selectFloat("robotCurrent");
    final float masterIOCurrent = event.selectFloat("masterIOCurrent");
    final short safetyMode = event.selectUnsignedByte("safetyMode");

    final String type = "metricsBoardLoad";
    MessageBuilder messageBuilder = messageBuilder(messageNumber, type);
    messageBuilder
        .txtMsgDoubleValue("masterBoardTemperature", masterBoardTemperature)
        .txtMsgDoubleValue("robotVoltage48V", robotVoltage48V)
        .txtMsgDoubleValue("robotCurrent", robotCurrent)
        .txtMsgDoubleValue("masterIOCurrent", masterIOCurrent)
        .txtMsgIntValue("safetyMode", safetyMode)
    ;

    final int deduplicationHint = reserveDeduplicationId(type);

    consumer.accept(messageBuilder.createCycledMessage(
        messageNumber,
        deduplicationHint,
        type)
    );
  }
}
