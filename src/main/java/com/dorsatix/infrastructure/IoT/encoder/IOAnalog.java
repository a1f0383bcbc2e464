/*
 * Publishes the masterboard's two analog inputs and two analog outputs as a cycled
 * "ioTerminalAnalogIo" message. This happens only when that type is configured and the event is a
 * masterboard data package. Each value is read as a double and written under a short key (AIn0,
 * AIn1, AOut0, AOut1). The sequence number is taken once and shared by the builder and the
 * message.
 */
package com.dorsatix.infrastructure.IoT.encoder;

import com.dorsatix.application.delivery.Channel;
import com.dorsatix.infrastructure.IoT.CloudMessage;
import com.dorsatix.infrastructure.sources.urcontrol.client.RCEvent;

public class IOAnalog extends RCEventEncoder {

    @Override
    public boolean test(AssemblyFacilities ctx, RCEvent event) {
        return ctx.isConfigured("ioTerminalAnalogIo")
                && event.meta().contains("ROBOT_STATE_PACKAGE_TYPE_MASTERBOARD_DATA");
    }

    @Override
    public void encode(RCEvent event, AssemblyFacilities ctx, Channel.SourceCallback<CloudMessage> consumer) {
        long seq = ctx.messageNumIncrementAndGet();

        double analogInput0 = event.selectDouble("analogInput0");
        double analogInput1 = event.selectDouble("analogInput1");
        double analogOutput0 = event.selectDouble("analogOutput0");
        double analogOutput1 = event.selectDouble("analogOutput1");

        String type = "ioTerminalAnalogIo";
        MessageBuilder message = messageBuilder(seq, type)
                .txtMsgDoubleValue("AIn0", analogInput0)
                .txtMsgDoubleValue("AIn1", analogInput1)
                .txtMsgDoubleValue("AOut0", analogOutput0)
                .txtMsgDoubleValue("AOut1", analogOutput1);
        consumer.accept(message.createCycledMessage(seq, type));
    }
}
