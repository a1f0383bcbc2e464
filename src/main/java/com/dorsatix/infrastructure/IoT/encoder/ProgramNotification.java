/*
 * Converts internal notification events into "programNotificationsRecords" messages carrying the
 * level, msg and popup strings from the event. test matches on metadata alone, with no
 * configuration check. encode draws one sequence number, shared by the builder and the message.
 */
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
    public boolean test(AssemblyFacilities ctx, RCEvent event) {
        return event.meta().contains("INTERNAL_NOTIFICATIONS");
    }

    @Override
    public void encode(RCEvent event, AssemblyFacilities ctx, Channel.SourceCallback<CloudMessage> consumer) {
        long seq = ctx.messageNumIncrementAndGet();
        buildMessage(event, seq, "programNotificationsRecords", consumer);
    }

    private void buildMessage(RCEvent event, long seq, String msgType, Channel.SourceCallback<CloudMessage> consumer) {
        MessageBuilder message = messageBuilder(seq, msgType);
        // The timestamp is the UTC clock at encode time in ISO instant form ending in "Z", not a
        // time taken from the event.
        message.txtMsg("localTs", ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ISO_INSTANT))
                .txtMsg("level", event.selectString("level"))
                .txtMsg("msg", event.selectString("msg"))
                .txtMsg("popup", event.selectString("popup"))
                ;
        consumer.accept(message.createMessage(seq, msgType));
    }
}
