package com.dorsatix.infrastructure.IoT.encoder;

import com.dorsatix.application.delivery.Channel;
import com.dorsatix.infrastructure.IoT.CloudMessage;
import com.dorsatix.infrastructure.sources.urcontrol.client.RCEvent;

import java.util.ResourceBundle;

/**
 * Encodes robot error code messages; report level 2 is a warning, 3 and 4 are errors.
 */
public class DiagnosticsErrorAndWarnings extends RCEventEncoder {

  @Override
  public boolean test(AssemblyFacilities facilities, RCEvent event) {
    return (
        facilities.isConfigured("diagnosticsErrors", "diagnosticsWarnings") && event.meta().contains("ROBOT_MESSAGE_TYPE_ERROR_CODE")
    );
  }

  @Override
  public void encode(RCEvent event, AssemblyFacilities facilities, Channel.SourceCallback<CloudMessage> consumer) {
    final int robotMessageReportLevel = event.selectInt("robotMessageReportLevel");
    final String effectiveConfig;
    switch (robotMessageReportLevel) {
      case 2:
        effectiveConfig = "diagnosticsWarnings";
        break;
      case 3:
      case 4:
        effectiveConfig = "diagnosticsErrors";
        break;
      default:
        effectiveConfig = "???";
    }
    if (!facilities.isConfigured(effectiveConfig)) {
      return;
    }
    final int robotMessageCode = event.selectInt("robotMessageCode");
    final String data = event.selectString("robotMessageData");

    final ResourceBundle resourceBundle = facilities.resourceBundle();

    StringBuilder keyBuilder = new StringBuilder("CODE_").append(robotMessageCode);
    final String baseCode = keyBuilder.toString();
    keyBuilder.append('A').append(event.selectInt("robotMessageArgument"));
    final String codeWithArgument = keyBuilder.toString();

    final long messageNumber = facilities.messageNumIncrementAndGet();
    final MessageBuilder messageBuilder = messageBuilder(messageNumber, effectiveConfig, resourceBundle);
    messageBuilder.txtMsg("code", codeWithArgument);
    messageBuilder.txtMsg("lvl", logLevelByCode(robotMessageReportLevel));

    final String explanation = "_explanation";
    final String suggestion = "_suggestion";
    // resource bundle texts about the code alone and about the code with its argument
    messageBuilder
        .rblMsg("ct", createResourceId(baseCode, data))
        .rblMsg("ce", createResourceId(baseCode + explanation, data))
        .rblMsg("cs", createResourceId(baseCode + suggestion, data))
        .rblMsg("at", createResourceId(codeWithArgument, data))
        .rblMsg("ae", createResourceId(codeWithArgument + explanation, data))
        .rblMsg("as", createResourceId(codeWithArgument + suggestion, data));

    final int deduplicationHint = reserveDeduplicationId(deduplicationKeyCode(robotMessageReportLevel));

    consumer.accept(messageBuilder.createMessage(messageNumber, deduplicationHint, effectiveConfig));
  }
  private static String logLevelByCode(int code){
    switch (code){
      case 0: return "DEBUG"; 
      case 1: return "INFO";
      case 2: return "WARNING";
      case 3: return "VIOLATION";
      case 4: return "FAULT";
      default: return "???";
    }
  }

  private static String deduplicationKeyCode(int code){
    switch (code){
      case 0: return "diagnostics.errors.DEBUG"; 
      case 1: return "diagnostics.errors.INFO";
      case 2: return "diagnostics.errors.WARNING";
      case 3: return "diagnostics.errors.VIOLATION";
      case 4: return "diagnostics.errors.FAULT";
      default: return "diagnostics.errors.???";
    }
  }

}
