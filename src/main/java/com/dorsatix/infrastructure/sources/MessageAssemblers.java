/*
 * Routes each controller event to every registered encoder that accepts it, forwarding the encoded
 * cloud messages to a source callback. The two fixed sets of encoders are wrapped as enum
 * constants, one set for live use and a one-entry set for offline use. Both factory methods build
 * the same kind of consumer, which tests each encoder in declaration order and lets every match
 * encode. A failure in one encoder is reported through the error callback and does not stop the
 * rest.
 */
package com.dorsatix.infrastructure.sources;

import com.dorsatix.application.delivery.Channel;
import com.dorsatix.application.utils.BiConsumer;
import com.dorsatix.application.utils.Consumer;
import com.dorsatix.infrastructure.IoT.CloudMessage;
import com.dorsatix.infrastructure.IoT.encoder.AssemblyFacilities;
import com.dorsatix.infrastructure.IoT.encoder.CycleCount;
import com.dorsatix.infrastructure.IoT.encoder.DiagnosticsErrorAndWarnings;
import com.dorsatix.infrastructure.IoT.encoder.IOAnalog;
import com.dorsatix.infrastructure.IoT.encoder.IODigital;
import com.dorsatix.infrastructure.IoT.encoder.MetricsBoardLoad;
import com.dorsatix.infrastructure.IoT.encoder.MetricsJointLoad;
import com.dorsatix.infrastructure.IoT.encoder.MetricsOS;
import com.dorsatix.infrastructure.IoT.encoder.ProgramNotification;
import com.dorsatix.infrastructure.IoT.encoder.ProgramVariables;
import com.dorsatix.infrastructure.IoT.encoder.RCEventEncoder;
import com.dorsatix.infrastructure.IoT.encoder.SafetyMode;
import com.dorsatix.infrastructure.IoT.encoder.StatusRobotRuntime;
import com.dorsatix.infrastructure.sources.urcontrol.client.RCEvent;

/**
 * Container for all known message assemblers
 */
public class MessageAssemblers {

    /**
     * Only static factories are exposed, so no instance is ever created.
     */
    private MessageAssemblers() {
    }

    /**
     * Enum values() returns a new array on each call, so changing the result does not alter the
     * registered set.
     */
    public static MessageAssembler[] assemblers() {
        return Assemblers.values();
    }

    public static MessageAssembler[] offlineAssemblers() {
        return OfflineAssemblers.values();
    }

    /**
     * The returned consumer runs events through the full live set, from STATUS__RUNTIME to
     * CYCLE__NOTIFICATIONS.
     */
    static Consumer<RCEvent> createProcessor(AssemblyFacilities facilities, Channel.SourceCallback<CloudMessage> clb, BiConsumer<Exception, MessageAssembler> assembleError) {
        MessageAssembler[] assemblers = assemblers();
        return getConsumer(facilities, clb, assembleError, assemblers);
    }

    /**
     * Same dispatch as the live processor, restricted to the single offline program-variables
     * encoder.
     */
    static Consumer<RCEvent> createOfflineProcessor(AssemblyFacilities facilities, Channel.SourceCallback<CloudMessage> clb, BiConsumer<Exception, MessageAssembler> assembleError) {
        MessageAssembler[] assemblers = offlineAssemblers();
        return getConsumer(facilities, clb, assembleError, assemblers);
    }

    private static Consumer<RCEvent> getConsumer(final AssemblyFacilities facilities, final Channel.SourceCallback<CloudMessage> clb, final BiConsumer<Exception, MessageAssembler> assembleError, final MessageAssembler[] assemblers) {
        return new Consumer<RCEvent>() {
            @Override
            public void accept(RCEvent event) {
                // Matching does not stop at the first hit; an event accepted by two encoders is
                // encoded twice, in enum order.
                for (MessageAssembler assembler : assemblers) {
                    if (assembler.test(facilities, event)) {
                        // Only assemble is guarded; an exception from test leaves accept and skips
                        // the remaining assemblers for that event.
                        try {
                            assembler.assemble(event, facilities, clb);
                        } catch (Exception e) {
                            // The failing assembler is passed along so the handler can tell which
                            // encoder broke, and the loop continues.
                            assembleError.accept(e, assembler);
                        }
                    }
                }
            }
        };
    }

    /**
     * test decides whether assemble should be called for an event; assemble pushes its output to
     * the given callback.
     */
    public interface MessageAssembler {
        boolean test(AssemblyFacilities config, RCEvent event);
        void assemble(RCEvent event, AssemblyFacilities facilities, Channel.SourceCallback<CloudMessage> consumer);
    }

    private enum OfflineAssemblers implements MessageAssembler {
        /**
         * The encoder comes from OfflinePSCISource rather than being constructed here.
         */
        PROGRAM__VARIABLES(OfflinePSCISource.programVariables);
        private final RCEventEncoder encoder;
        OfflineAssemblers(RCEventEncoder encoder) { this.encoder = encoder; }
        @Override public boolean test(AssemblyFacilities config, RCEvent event) { return encoder.test(config,event); }
        @Override public void assemble(RCEvent event, AssemblyFacilities facilities, Channel.SourceCallback<CloudMessage> consumer) { encoder.encode(event, facilities, consumer); }
    }

    /**
     * List of all known message assemblers
     */
    private enum Assemblers implements MessageAssembler {

        // Read Data APIs
        STATUS__RUNTIME(new StatusRobotRuntime()),
        METRICS__JOINT_LOAD(new MetricsJointLoad()),
        METRICS__BOARD_LOAD(new MetricsBoardLoad()),
        METRICS__OS(new MetricsOS()),
        DIAGNOSTICS__ERRORS_AND_WARNINGS(new DiagnosticsErrorAndWarnings()),
        DIAGNOSTICS__SAFETYMODE(new SafetyMode()),
        /**
         * Fully qualified because the simple name RuntimeException would resolve to
         * java.lang.RuntimeException, which is not an RCEventEncoder.
         */
        DIAGNOSTICS__RUNTIME_EXCEPTION(new com.dorsatix.infrastructure.IoT.encoder.RuntimeException()),

        IO__DIGITAL_IO(new IODigital()),
        IO__ANALOG_IO(new IOAnalog()),

        PROGRAM__VARIABLES(new ProgramVariables()),
        PROGRAM__NOTIFICATIONS(new ProgramNotification()),
        CYCLE__NOTIFICATIONS(new CycleCount());

        /**
         * Each encoder is built once, when the enum initializes, so every processor created here
         * shares the same instance and any state it holds.
         */
        private final RCEventEncoder encoder;

        Assemblers(RCEventEncoder encoder) { this.encoder = encoder; }

        @Override public boolean test(AssemblyFacilities config, RCEvent event) { return encoder.test(config,event); }
        @Override public void assemble(RCEvent event, AssemblyFacilities facilities, Channel.SourceCallback<CloudMessage> consumer) { encoder.encode(event, facilities, consumer); }
    }


}
