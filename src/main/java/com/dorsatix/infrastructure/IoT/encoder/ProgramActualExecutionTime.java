package com.dorsatix.infrastructure.IoT.encoder;

import com.dorsatix.application.delivery.Channel;
import com.dorsatix.infrastructure.IoT.CloudMessage;
import com.dorsatix.infrastructure.sources.urcontrol.client.RCEvent;

/**
 * Prints the RTDE timestamp and actual execution time.
 */
public class ProgramActualExecutionTime extends RCEventEncoder {

  @Override
  public boolean test(AssemblyFacilities facilities, RCEvent event) {
    // Accepts any event whose meta contains "RTDE", so every such event gets printed.
    return (
        event.meta().contains("RTDE")
    );
  }

  @Override
  public void encode(RCEvent event, AssemblyFacilities facilities, Channel.SourceCallback<CloudMessage> consumer) {
    // The consumer is never called, so matching events produce no cloud message.
    final int timestamp = event.selectInt("timestamp");
    // for information purposes only, nothing is sent to the cloud:
    final double actual_execution_time = event.selectDouble("actual_execution_time");
    System.out.println("RTDE: "+timestamp+"  "+actual_execution_time);
  }
}
