/*
 * Turns each robot mode data event into one statusRuntime message, and only when that message type
 * is configured. test picks the events; encode reads six fields by name into a message builder and
 * passes the finished cycled message to the consumer.
 */
package com.dorsatix.infrastructure.IoT.encoder;

import com.dorsatix.application.delivery.Channel;
import com.dorsatix.infrastructure.IoT.CloudMessage;
import com.dorsatix.infrastructure.sources.urcontrol.client.RCEvent;

/**
 * Runtime status of the robot from its robot mode data: robot mode, power, program, emergency and protective stop.
 */
public class StatusRobotRuntime extends RCEventEncoder {

    @Override
    public boolean test(AssemblyFacilities ctx, RCEvent event) {
        // The meta check is a substring match, so any event whose meta text names the robot mode
        // data package type is accepted.
        return ctx.isConfigured("statusRuntime")
                && event.meta().contains("ROBOT_STATE_PACKAGE_TYPE_ROBOT_MODE_DATA");
    }

    @Override
    public void encode(RCEvent event, AssemblyFacilities ctx, Channel.SourceCallback<CloudMessage> consumer) {
        // One sequence number feeds both the builder and the cycled message, so the two carry the
        // same number.
        long seq = ctx.messageNumIncrementAndGet();

        String type = "statusRuntime";
        MessageBuilder message = messageBuilder(seq, type)
                .txtMsgIntValue("robotMode", event.selectInt("robotMode"))
                .txtMsgBoolValue("powerOn", event.selectBool("isRobotPowerOn"))
                .txtMsgBoolValue("programRunning", event.selectBool("isProgramRunning"))
                .txtMsgBoolValue("programPaused", event.selectBool("isProgramPaused"))
                .txtMsgBoolValue("emergencyStopped", event.selectBool("isEmergencyStopped"))
                .txtMsgBoolValue("protectiveStopped", event.selectBool("isProtectiveStopped"));
        consumer.accept(message.createCycledMessage(seq, type));
    }
}
