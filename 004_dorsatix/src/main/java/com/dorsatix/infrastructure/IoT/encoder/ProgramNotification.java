package com.dorsatix.infrastructure.IoT.encoder;

import com.dorsatix.application.delivery.Channel;
import com.dorsatix.infrastructure.IoT.CloudMessage;
import com.dorsatix.infrastructure.sources.urcontrol.client.RCEvent;

public class ProgramNotification extends RCEventEncoder {
    @Override
    public boolean test(final AssemblyFacilities facilities, final RCEvent event) {
        return event.meta().contains("INTERNAL_NOTIFICATIONS");
    }

    @Override
    public void encode(final RCEvent aEvent,
                       final AssemblyFacilities facilities,
                       final Channel.SourceCallback<CloudMessage> consumer) {
        long messageNumber = facilities.messageNumIncrementAndGet();
        String msgType = "programNotifications";
        buildMessage(aEvent, messageNumber, msgType, consumer);
    }

    private void buildMessage(RCEvent aEvent,
                              long messageNumber,
                              String msgType,
                              Channel.SourceCallback<CloudMessage> consumer) {

        MessageBuilder messageBuilder = messageBuilder(messageNumber, msgType);
        messageBuilder.txtMsg("level", aEvent.selectString("level")).
            txtMsg("msg", aEvent.selectString("msg")).
            txtMsg("popup", aEvent.selectString("popup"));
        int deduplicationHint = reserveDeduplicationId(msgType);
        CloudMessage message = messageBuilder.
            createMessage(messageNumber, deduplicationHint, msgType);
        consumer.accept(message);
    }
}
