package com.dorsatix.infrastructure.IoT.encoder;

import com.dorsatix.application.delivery.Channel;
import com.dorsatix.infrastructure.IoT.CloudMessage;
import com.dorsatix.infrastructure.sources.urcontrol.client.RCEvent;

public class IOAnalog extends RCEventEncoder {

  @Override
  public boolean test(AssemblyFacilities facilities, RCEvent event) {
    return (
        facilities.isConfigured("ioTerminalAnalogIo") &&
            event.meta().contains("ROBOT_STATE_PACKAGE_TYPE_MASTERBOARD_DATA")
    );
  }

  @Override
  public void encode(RCEvent event, final AssemblyFacilities facilities, Channel.SourceCallback<CloudMessage> consumer) {
    final long messageNumber = facilities.messageNumIncrementAndGet();

    final double analogInput0 = event.selectDouble("analogInput0");
    final double analogInput1 = event.selectDouble("analogInput1");

    final double analogOutput0 = event.selectDouble("analogOutput0");
    final double analogOutput1 = event.selectDouble("analogOutput1");

    final String type = "ioTerminalAnalogIo";
    MessageBuilder messageBuilder = messageBuilder(messageNumber, type)
        .txtMsgDoubleValue("AIn0", analogInput0)
        .txtMsgDoubleValue("AIn1", analogInput1)
        .txtMsgDoubleValue("AOut0", analogOutput0)
        .txtMsgDoubleValue("AOut1", analogOutput1);

    final int deduplicationHint = reserveDeduplicationId(type);

    consumer.accept(messageBuilder.createCycledMessage(
        messageNumber,
        deduplicationHint,
        type
    ));
  }
}
