/*
 * Sends one "diagnosticsRuntimeException" message per runtime-exception event when that message
 * type is configured. The message has the script line and column as JSON numbers and the exception
 * text as a string. Inside this package, an unqualified RuntimeException names this encoder class,
 * not the standard exception.
 */
package com.dorsatix.infrastructure.IoT.encoder;

import com.dorsatix.application.delivery.Channel;
import com.dorsatix.infrastructure.IoT.CloudMessage;
import com.dorsatix.infrastructure.sources.urcontrol.client.RCEvent;

/**
 * Runtime exceptions with script parser location.
 */
public class RuntimeException extends RCEventEncoder {

    @Override
    public boolean test(AssemblyFacilities facilities, RCEvent event) {
        return facilities.isConfigured("diagnosticsRuntimeException") && event.meta().contains("ROBOT_MESSAGE_TYPE_RUNTIME_EXCEPTION");
    }

    @Override
    public void encode(RCEvent event, AssemblyFacilities facilities, Channel.SourceCallback<CloudMessage> consumer) {
        // Each event takes a new message number.
        long messageNumber = facilities.messageNumIncrementAndGet();
        buildMessage(event, messageNumber, "diagnosticsRuntimeException", consumer);
    }

    private void buildMessage(RCEvent event, long messageNumber, String msgType, Channel.SourceCallback<CloudMessage> consumer) {
        RCEventEncoder.MessageBuilder messageBuilder = messageBuilder(messageNumber, msgType);
        // Example payload: { "scriptLineNumber": 12,"scriptColumnNumber": 4,"msg": "…" }.
        messageBuilder.txtMsgIntValue("scriptLineNumber", event.selectInt("scriptLineNumber"))
                .txtMsgIntValue("scriptColumnNumber", event.selectInt("scriptColumnNumber"))
                .txtMsg("msg", event.selectString("runtimeExceptionTextMessage"));
        consumer.accept(messageBuilder.createMessage(messageNumber, msgType));
    }
}
