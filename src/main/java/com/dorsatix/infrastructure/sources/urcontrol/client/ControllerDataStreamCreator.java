/*
 * Opens a PSCIDataStream on the local host at port 30001 and wraps it as a ControllerDataStream.
 * Closing the wrapper destroys the stream, and setUpReceiver starts it listening with the given
 * consumer.
 */
package com.dorsatix.infrastructure.sources.urcontrol.client;

import com.dorsatix.application.utils.Consumer;
import com.dorsatix.infrastructure.sources.urcontrol.client.psci.PSCIDataStream;

public class ControllerDataStreamCreator {
    public static ControllerDataStream controllerDataStream() {
        final PSCIDataStream stream = new PSCIDataStream("localhost", 30001);
        // Initialisation happens before returning, so its failures reach the caller; PSCISource
        // catches them and passes them to onError.
        stream.initialize();

        return new ControllerDataStream() {
            public void close() {
                try {
                    stream.destroy();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            public void setUpReceiver(Consumer<RCEvent> consumer) {
                stream.startListening(consumer);
            }
        };

    }
}
