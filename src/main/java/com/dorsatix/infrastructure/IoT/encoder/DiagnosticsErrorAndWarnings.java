/*
 * Encodes robot error-code events into diagnostics messages whose type depends on the report
 * level: 2 becomes a warning, and 3 and 4 become errors. test admits an event only when at least
 * one of the two types is configured, and encode re-checks the specific type chosen, so a warning
 * is dropped when only errors are configured. The message carries the alarm key, a level name and
 * six resource-bundle references built from the code, its argument and the message data.
 */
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
  public boolean test(AssemblyFacilities ctx, RCEvent event) {
    return ctx.isConfigured("diagnosticsErrors", "diagnosticsWarnings")
        && event.meta().contains("ROBOT_MESSAGE_TYPE_ERROR_CODE");
  }

  @Override
  public void encode(RCEvent event, AssemblyFacilities ctx, Channel.SourceCallback<CloudMessage> consumer) {
    int level = event.selectInt("robotMessageReportLevel");
    String msgType;
    switch (level) {
      case 2:
        msgType = "diagnosticsWarnings";
        break;
      case 3:
      case 4:
        msgType = "diagnosticsErrors";
        break;
      default:
        msgType = "???";
    }
    // Returning here, before messageNumIncrementAndGet, means dropped events use no sequence
    // number. Levels outside 2 to 4 fall to the placeholder type and are skipped unless ctx
    // reports that type as configured.
    if (!ctx.isConfigured(msgType)) {
      return;
    }
    
    
    int code = event.selectInt("robotMessageCode");
    String data = event.selectString("robotMessageData");

    ResourceBundle resourceBundle = ctx.resourceBundle();
    
    // Resource keys: "CODE_<code>" and "CODE_<code>A<argument>"
    StringBuilder keyBuilder = new StringBuilder(36);
    keyBuilder.append("CODE_").append(code);
    String cmnAlarmCode = keyBuilder.toString();
    // The argument key extends the common one, so code 173 with argument 2 gives "CODE_173" and
    // then "CODE_173A2".
    keyBuilder.append('A').append(event.selectInt("robotMessageArgument"));
    String argAlarmCode = keyBuilder.toString();
    
    long seq = ctx.messageNumIncrementAndGet();
    MessageBuilder message = messageBuilder(seq, msgType, resourceBundle);
  
    // The "code" field holds the argument key, not the bare code number.
    message.txtMsg("code", argAlarmCode)
            .txtMsg("lvl", logLevelByCode(level))
            // resource bundle texts about the code alone and about the code with its argument
            .rblMsg("ct", createResourceId(cmnAlarmCode, data))
            .rblMsg("ce", createResourceId(cmnAlarmCode+"_explanation", data))
            .rblMsg("cs", createResourceId(cmnAlarmCode+"_suggestion", data))
            .rblMsg("at", createResourceId(argAlarmCode, data))
            .rblMsg("ae", createResourceId(argAlarmCode+"_explanation", data))
            .rblMsg("as", createResourceId(argAlarmCode+"_suggestion", data))
    ;
    consumer.accept(message.createMessage(seq, msgType));
  }

  /**
   * Maps the report level to a name, so the lvl field of a level-3 event reads "VIOLATION".
   */
  private static String logLevelByCode(int code) {
    switch (code) {
      case 0:
        return "DEBUG";
      case 1:
        return "INFO";
      case 2:
        return "WARNING";
      case 3:
        return "VIOLATION";
      case 4:
        return "FAULT";
      default:
        return "???";
    }
  }

  private static String deduplicationKeyCode(int code) {
    switch (code) {
      case 0:
        return "diagnostics.errors.DEBUG";
      case 1:
        return "diagnostics.errors.INFO";
      case 2:
        return "diagnostics.errors.WARNING";
      case 3:
        return "diagnostics.errors.VIOLATION";
      case 4:
        return "diagnostics.errors.FAULT";
      default:
        return "diagnostics.errors.???";
    }
  }
}
