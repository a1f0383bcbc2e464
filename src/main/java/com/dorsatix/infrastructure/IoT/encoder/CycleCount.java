/*
 * Turns events whose metadata carries CYCLE_NOTIFICATIONS into "cycleNotifications" cloud
 * messages, copying the event, localTs and cycleName strings through unchanged. test looks only at
 * the metadata, so no configuration check gates it. encode draws one sequence number from the
 * shared counter and uses it both for the builder and for the finished message.
 */
package com.dorsatix.infrastructure.IoT.encoder;

import com.dorsatix.application.delivery.Channel;
import com.dorsatix.infrastructure.IoT.CloudMessage;
import com.dorsatix.infrastructure.sources.urcontrol.client.RCEvent;

public class CycleCount extends RCEventEncoder {

    @Override
    public boolean test(AssemblyFacilities ctx, RCEvent event) {
        return event.meta().contains("CYCLE_NOTIFICATIONS");
    }

    @Override
    public void encode(RCEvent event, AssemblyFacilities ctx, Channel.SourceCallback<CloudMessage> consumer) {
        long seq = ctx.messageNumIncrementAndGet();
        buildMessage(event, seq, "cycleNotifications", consumer);
    }

    private void buildMessage(RCEvent event, long seq, String msgType, Channel.SourceCallback<CloudMessage> consumer) {
        MessageBuilder message = messageBuilder(seq, msgType);
        message.txtMsg("event", event.selectString("event"))
                .txtMsg("localTs", event.selectString("localTs"))
                //TODO: make resource id from cycle name according shared definition
                .txtMsg("cycleName", event.selectString("cycleName"))
        ;
        consumer.accept(message.createMessage(seq, msgType));
    }
}
