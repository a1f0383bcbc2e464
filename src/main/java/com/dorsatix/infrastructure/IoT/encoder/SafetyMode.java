/*
 * Sends one "diagnosticsSafetymode" message per safety-mode event when that message type is
 * configured. It builds resource keys from the event's code and argument, and adds whichever texts
 * exist in the facilities' resource bundle, with the report data put into each text.
 */
package com.dorsatix.infrastructure.IoT.encoder;

import com.dorsatix.application.delivery.Channel;
import com.dorsatix.infrastructure.IoT.CloudMessage;
import com.dorsatix.infrastructure.sources.urcontrol.client.RCEvent;

import java.util.ResourceBundle;

/**
 * Converts safety mode events into a message with texts looked up in the resource bundle.
 */

public class SafetyMode extends RCEventEncoder {
    @Override
    public boolean test(AssemblyFacilities facilities, RCEvent event) {
        return facilities.isConfigured("diagnosticsSafetymode") && event.meta().contains("ROBOT_MESSAGE_TYPE_SAFETY_MODE");
    }

    @Override
    public void encode(RCEvent event, AssemblyFacilities facilities, Channel.SourceCallback<CloudMessage> consumer) {
        ResourceBundle rb = facilities.resourceBundle();
        long messageNumber = facilities.messageNumIncrementAndGet();
        buildMessage(event, messageNumber, "diagnosticsSafetymode", consumer, rb);
    }


    private void buildMessage(RCEvent event, long messageNumber, String msgType, Channel.SourceCallback<CloudMessage> consumer, ResourceBundle rb) {
        // safetyModeType is read as an unsigned byte, so it falls in the range 0 to 255.
        int code = event.selectInt("robotMessageCode");
        short safetymodeType = event.selectUnsignedByte("safetyModeType");
        String data = event.selectString("reportData");
        // keys follow the `CODE_{code}` and `CODE_{code}A{arg}` patterns
        StringBuilder keyBuilder = new StringBuilder("CODE_").append(code);
        String codeKey = keyBuilder.toString();
        // Example: code 123 with argument 4 gives codeKey "CODE_123" and codeAKey "CODE_123A4".
        keyBuilder.append('A').append(event.selectInt("robotMessageArgument"));
        String codeAKey = keyBuilder.toString();
        RCEventEncoder.MessageBuilder messageBuilder = messageBuilder(messageNumber, msgType, rb);
        // The "code" field holds the key text, such as "CODE_123A4", not a number.
        messageBuilder.txtMsg("code", codeAKey)
                .txtMsg("safetyModeType", String.valueOf(safetymodeType));
        // trial to assemble correct resource ID from different set of keys
        messageBuilder.rblMsg("msg", createResourceId(codeKey, data))
                .rblMsg("ce", createResourceId(codeKey+"_explanation", data))
                .rblMsg("cs", createResourceId(codeKey+"_suggestion", data))
                .rblMsg("at", createResourceId(codeAKey, data))
                .rblMsg("ae", createResourceId(codeAKey+"_explanation", data))
                .rblMsg("as", createResourceId(codeAKey+"_suggestion", data));
            // All six lookups put the same report data into their text; keys missing from the
            // bundle add no field, so the message may hold only code and safetyModeType.
            consumer.accept(messageBuilder.createMessage(messageNumber, msgType));
    }
}
