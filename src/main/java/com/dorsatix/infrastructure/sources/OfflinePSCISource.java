package com.dorsatix.infrastructure.sources;

import com.dorsatix.infrastructure.IoT.encoder.ProgramVariables;
import com.dorsatix.infrastructure.IoT.encoder.RCEventEncoder;
import com.dorsatix.infrastructure.sources.urcontrol.client.ControllerDataStream;

/**
 * What the primary interface source shares while telemetry is offline: the controller stream already open, if
 * any ({@link PSCISource} uses it instead of opening another), and the program variables encoder of the offline
 * assemblers.
 */
public class OfflinePSCISource {

    /**
     * Read by PSCISource.connect. When null, a new stream is created there.
     */
    static ControllerDataStream controllerDataStream;

    /**
     * The same instance the offline assemblers dispatch to.
     */
    static final RCEventEncoder programVariables = new ProgramVariables();

    private OfflinePSCISource() {
    }
}
