package com.dorsatix.infrastructure.IoT.encoder;

import com.dorsatix.application.delivery.Channel;
import com.dorsatix.infrastructure.IoT.CloudMessage;
import com.dorsatix.infrastructure.sources.urcontrol.client.RCEvent;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class ProgramNotification extends RCEventEncoder {
  /**
   * Attach this encoder to internal notification events.
   */
  @Override
  public boolean test(AssemblyFacilities facilities, RCEvent event) {
    return (
        event.meta().contains("INTERNAL_NOTIFICATIONS")
    );
  }

  @Override
  public void encode(RCEvent event, AssemblyFacilities facilities, Channel.SourceCallback<CloudMessage> consumer) {
    final long messageNumber = facilities.messageNumIncrementAndGet();
    buildMessage(event, messageNumber, "programNotificationsRecords", consumer);
  }

  private void buildMessage(RCEvent event, long messageNumber, String msgType, Channel.SourceCallback<CloudMessage> consumer) {
    final MessageBuilder messageBuilder = messageBuilder(messageNumber, msgType);
    messageBuilder
        .txtMsg("localTs", ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ISO_INSTANT))

        .txtMsg("level", event.selectString("level"))
        .txtMsg("msg", event.selectString("msg"))
        .txtMsg("popup", event.selectString("popup"))
    ;
    final int deduplicationHint = reserveDeduplicationId(msgType);
    consumer.accept(messageBuilder.createMessage(messageNumber, deduplicationHint, msgType));
  }

}
