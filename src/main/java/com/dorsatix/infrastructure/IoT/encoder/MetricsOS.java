/*
 * Forwards system CPU load and available memory from internal OS metrics events as a cycled
 * "metricsOs" message, but only when that type is configured. CPU load goes out as a double and
 * memory as a long through the matching builder methods. One sequence number is drawn per event
 * and shared by the builder and the message.
 */
package com.dorsatix.infrastructure.IoT.encoder;

import com.dorsatix.application.delivery.Channel;
import com.dorsatix.infrastructure.IoT.CloudMessage;
import com.dorsatix.infrastructure.sources.urcontrol.client.RCEvent;

public class MetricsOS extends RCEventEncoder {

    @Override
    public boolean test(AssemblyFacilities ctx, RCEvent event) {
        return ctx.isConfigured("metricsOs")
                && event.meta().contains("INTERNAL_OS_METRICS");
    }

    @Override
    public void encode(RCEvent event, AssemblyFacilities ctx, Channel.SourceCallback<CloudMessage> consumer) {
        long seq = ctx.messageNumIncrementAndGet();

        double systemCpuLoad = event.selectDouble("systemCpuLoad");
        long availableMemory = event.selectLong("availableMemory");

        String type = "metricsOs";
        MessageBuilder message = messageBuilder(seq, type);
        message
                .txtMsgDoubleValue("systemCpuLoad", systemCpuLoad)
                .txtMsgLongValue("availableMemory", availableMemory)
        ;
        consumer.accept(message.createCycledMessage(seq, type));
    }
}
