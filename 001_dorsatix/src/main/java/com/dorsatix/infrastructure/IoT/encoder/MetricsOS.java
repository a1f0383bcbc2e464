package com.dorsatix.infrastructure.IoT.encoder;

import com.dorsatix.application.delivery.Channel;
import com.dorsatix.infrastructure.IoT.CloudMessage;
import com.dorsatix.infrastructure.sources.urcontrol.client.RCEvent;

public class MetricsOS extends RCEventEncoder {
  @Override
  public boolean test(AssemblyFacilities facilities, RCEvent event) {
    return (
        facilities.isConfigured("metricsOs") &&
            event.meta().contains("INTERNAL_OS_METRICS")
    );
  }

  @Override
  public void encode(RCEvent event, final AssemblyFacilities facilities, Channel.SourceCallback<CloudMessage> consumer) {
    final long messageNumber = facilities.messageNumIncrementAndGet();

    final double systemCpuLoad = event.selectDouble("systemCpuLoad");
    final long availableMemory = event.selectLong("availableMemory");

    final String type = "metricsOs";
    MessageBuilder messageBuilder = messageBuilder(messageNumber, type);
    messageBuilder.txtMsgDoubleValue("systemCpuLoad", systemCpuLoad).txtMsgLongValue("availableMemory", availableMemory);

    final int deduplicationHint = reserveDeduplicationId(type);

    consumer.accept(messageBuilder.createCycledMessage(
        messageNumber,
        deduplicationHint,
        type
    ));
  }
}
