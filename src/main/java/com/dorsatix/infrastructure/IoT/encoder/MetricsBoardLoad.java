/*
 * Reports masterboard readings (temperature, 48V voltage, robot current, IO current and safety
 * mode) as a cycled "metricsBoardLoad" message. This happens when that type is configured and a
 * masterboard data package arrives. One sequence number is drawn per event before any field is
 * read.
 */
package com.dorsatix.infrastructure.IoT.encoder;

import com.dorsatix.application.delivery.Channel;
import com.dorsatix.infrastructure.IoT.CloudMessage;
import com.dorsatix.infrastructure.sources.urcontrol.client.RCEvent;

public class MetricsBoardLoad extends RCEventEncoder {

    @Override
    public boolean test(AssemblyFacilities ctx, RCEvent event) {
        return ctx.isConfigured("metricsBoardLoad")
                && event.meta().contains("ROBOT_STATE_PACKAGE_TYPE_MASTERBOARD_DATA");
    }

    @Override
    public void encode(RCEvent event, AssemblyFacilities ctx, Channel.SourceCallback<CloudMessage> consumer) {
        long seq = ctx.messageNumIncrementAndGet();
        
        // These float readings widen to double when passed to txtMsgDoubleValue, which can show
        // extra digits: 0.1f becomes 0.10000000149011612.
        float masterBoardTemperature = event.selectFloat("masterBoardTemperature");
        float robotVoltage48V = event.selectFloat("robotVoltage48V");
        float robotCurrent = event.selectFloat("robotCurrent");
        float masterIOCurrent = event.selectFloat("masterIOCurrent");
        // The value is read as an unsigned byte into a short, so values 128 to 255 stay positive.
        // It is then widened to int for txtMsgIntValue.
        short safetyMode = event.selectUnsignedByte("safetyMode");

        String type = "metricsBoardLoad";
        MessageBuilder message = messageBuilder(seq, type);
        message
                .txtMsgDoubleValue("masterBoardTemperature", masterBoardTemperature)
                .txtMsgDoubleValue("robotVoltage48V", robotVoltage48V)
                .txtMsgDoubleValue("robotCurrent", robotCurrent)
                .txtMsgDoubleValue("masterIOCurrent", masterIOCurrent)
                .txtMsgIntValue("safetyMode", safetyMode)
        ;
        consumer.accept(message.createCycledMessage(seq, type));
    }
}
