package com.dorsatix.infrastructure.IoT.encoder;

import com.dorsatix.application.delivery.Channel;
import com.dorsatix.infrastructure.IoT.CloudMessage;
import com.dorsatix.infrastructure.sources.urcontrol.client.RCEvent;

public class CycleCount extends RCEventEncoder {
  @Override
  public boolean test(AssemblyFacilities facilities, RCEvent event) {
    return event.meta().contains("CYCLE_NOTIFICATIONS");
  }

  @Override
  public void encode(RCEvent event, AssemblyFacilities facilities, Channel.SourceCallback<CloudMessage> consumer) {
    final long messageNumber = facilities.messageNumIncrementAndGet();
    buildMessage(event, messageNumber, "cycleNotifications", consumer);
  }

  private void buildMessage(RCEvent event, long messageNumber, String msgType, Channel.SourceCallback<CloudMessage> consumer) {
    final MessageBuilder messageBuilder = messageBuilder(messageNumber, msgType);
    messageBuilder
        .txtMsg("event", event.selectString("event"))
        .txtMsg("localTs", event.selectString("localTs"))
        .txtMsg("cycleName", event.selectString("cycleName"))
    ;
    final int deduplicationHint = reserveDeduplicationId(msgType);
    consumer.accept(messageBuilder.createMessage(messageNumber, deduplicationHint, msgType));
  }
}
