/*
 * Splits the masterboard's shared digital input and output bit words into up to three groups and
 * sends them together as one cycled "ioTerminalDigitalCollection" message. test accepts a
 * masterboard event when any of the three IO types is configured. encode then adds only the groups
 * whose type is configured, each as an input and output pair.
 */
package com.dorsatix.infrastructure.IoT.encoder;

import com.dorsatix.application.delivery.Channel;
import com.dorsatix.infrastructure.IoT.CloudMessage;
import com.dorsatix.infrastructure.sources.urcontrol.client.RCEvent;

public class IODigital extends RCEventEncoder {

    @Override
    public boolean test(AssemblyFacilities ctx, RCEvent event) {
        return (ctx.isConfigured("ioTerminalDigitalIo")
                || ctx.isConfigured("ioTerminalToolDigitalIo")
                || ctx.isConfigured("ioTerminalConfigurableIo"))
                && event.meta().contains("ROBOT_STATE_PACKAGE_TYPE_MASTERBOARD_DATA");
    }

    @Override
    public void encode(RCEvent event, AssemblyFacilities ctx, Channel.SourceCallback<CloudMessage> consumer) {
        String type = "ioTerminalDigitalCollection";

        long seq = ctx.messageNumIncrementAndGet();

        // For example, with digitalInputBits 0x0005A3C1, DIn is 0xC1 (193), CfgDIn is 0xA3 (163)
        // and ToolDIn is 0x5. The tool mask keeps four bits, not eight.
        int sharedInputBits = event.selectInt("digitalInputBits");
        int sharedOutputBits = event.selectInt("digitalOutputBits");

        MessageBuilder message = messageBuilder(seq, type);
        if (ctx.isConfigured("ioTerminalDigitalIo")) {
            // bits 0-7: standard digital IO
            message.txtMsgIntValue("DIn", sharedInputBits & 0xFF)
                    .txtMsgIntValue("DOut", sharedOutputBits & 0xFF);
        }
        if (ctx.isConfigured("ioTerminalConfigurableIo")) {
            // bits 8-15: configurable digital IO
            message.txtMsgIntValue("CfgDIn", (sharedInputBits >> 8) & 0xFF)
                    .txtMsgIntValue("CfgDOut", (sharedOutputBits >> 8) & 0xFF);
        }
        if (ctx.isConfigured("ioTerminalToolDigitalIo")) {
            // bits 16-19: tool digital IO
            message.txtMsgIntValue("ToolDIn", (sharedInputBits >> 16) & 0x0F)
                    .txtMsgIntValue("ToolDOut", (sharedOutputBits >> 16) & 0x0F);
        }
        consumer.accept(message.createCycledMessage(seq, type));
    }
}
