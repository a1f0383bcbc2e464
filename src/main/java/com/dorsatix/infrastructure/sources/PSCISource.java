/*
 * Connects the channel to a controller data stream and turns each controller event into cloud
 * messages for the channel callback. A stream already held in OfflinePSCISource's static field is
 * reused if present; otherwise a new one is created. The returned Closeable is the stream itself,
 * so closing the channel closes the stream.
 */
package com.dorsatix.infrastructure.sources;

import com.dorsatix.application.delivery.Channel;
import com.dorsatix.application.utils.BiConsumer;
import com.dorsatix.application.utils.Consumer;
import com.dorsatix.infrastructure.IoT.CloudMessage;
import com.dorsatix.infrastructure.IoT.encoder.AssemblyFacilities;
import com.dorsatix.infrastructure.sources.urcontrol.client.ControllerDataStream;
import com.dorsatix.infrastructure.sources.urcontrol.client.ControllerDataStreamCreator;
import com.dorsatix.infrastructure.sources.urcontrol.client.RCEvent;

import java.io.Closeable;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PSCISource implements Channel.Source<CloudMessage> {

    private static final Logger LOGGER = LoggerFactory.getLogger(PSCISource.class.getName());
    private final AssemblyFacilities facilities;

    public PSCISource(AssemblyFacilities facilities) {
        this.facilities = facilities;
    }

    public Closeable connect(final Channel.SourceCallback<CloudMessage> clb, Consumer<Exception> onError) {
        // A non-null stream here is taken as is and nothing new is opened.
        ControllerDataStream psci = OfflinePSCISource.controllerDataStream;
        if (psci == null)
            try {
            psci = ControllerDataStreamCreator.controllerDataStream();
        } catch (Exception e) {
            onError.accept(e);
            return new Closeable() {
                public void close() throws IOException {
                }
            };
        }
        // Failures inside an assembler are only logged as warnings; they do not reach onError and
        // do not stop the stream.
        Consumer<RCEvent> processor = MessageAssemblers.createProcessor(facilities, clb, new BiConsumer<Exception, MessageAssemblers.MessageAssembler>() {
            public void accept(Exception error, MessageAssemblers.MessageAssembler assembler) {
                LOGGER.warn("Assembler " + assembler, error);
            }
        });
        // Registering the processor is what starts event delivery to clb.
        psci.setUpReceiver(processor);
        return psci;
    }

}
