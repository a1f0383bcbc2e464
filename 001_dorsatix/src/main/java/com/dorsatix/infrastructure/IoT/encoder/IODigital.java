package com.dorsatix.infrastructure.IoT.encoder;

import com.dorsatix.application.delivery.Channel;
import com.dorsatix.infrastructure.IoT.CloudMessage;
import com.dorsatix.infrastructure.sources.urcontrol.client.RCEvent;

public class IODigital extends RCEventEncoder {
  @Override
  public boolean test(AssemblyFacilities facilities, RCEvent event) {
    return (
        (facilities.isConfigured("ioTerminalDigitalIo")
            || facilities.isConfigured("ioTerminalToolDigitalIo")
            || facilities.isConfigured("ioTerminalConfigurableIo")) &&
            event.meta().contains("ROBOT_STATE_PACKAGE_TYPE_MASTERBOARD_DATA")
    );
  }

  @Override
  public void encode(RCEvent event, final AssemblyFacilities facilities, Channel.SourceCallback<CloudMessage> consumer) {
    final String type = "ioTerminalDigitalCollection";
    final long messageNumber = facilities.messageNumIncrementAndGet();

    final int sharedInputBits = event.selectInt("digitalInputBits");

    final int sharedOutputBits = event.selectInt("digitalOutputBits");

    MessageBuilder messageBuilder = messageBuilder(messageNumber, "ioTerminalDigitalCollection");

    if (facilities.isConfigured("ioTerminalDigitalIo")) {
      // bits 0-7: standard digital IO
      messageBuilder
          .txtMsgIntValue("DIn", 0xFF & sharedInputBits)
          .txtMsgIntValue("DOut", 0xFF & sharedOutputBits);
    }

    if (facilities.isConfigured("ioTerminalConfigurableIo")) {
      // bits 8-15: configurable digital IO
      messageBuilder
          .txtMsgIntValue("CfgDIn", (0xFF & (sharedInputBits >> 8)))
          .txtMsgIntValue("CfgDOut", (0xFF & (sharedOutputBits >> 8)));
    }

    if (facilities.isConfigured("ioTerminalToolDigitalIo")) {
      // bits 16-19: tool digital IO
      messageBuilder
          .txtMsgIntValue("ToolDIn", (0x0F & (sharedInputBits >> 16)))
          .txtMsgIntValue("ToolDOut", (0x0F & (sharedOutputBits >> 16)));
    }

    final int deduplicationHint = reserveDeduplicationId(type);

    consumer.accept(messageBuilder.createCycledMessage(
        messageNumber,
        deduplicationHint,
        type
    ));
  }
}
