/*
 * Feeds events from the notification and cycle servers into the channel through one shared
 * processor. The processor comes from MessageAssemblers, which turns each event into cloud
 * messages for the callback. The two nested event types carry only a few strings, which they
 * expose through selectString under fixed keys, and a fixed meta tag. Closing the returned handle
 * stops both servers.
 */
package com.dorsatix.infrastructure.sources;

import com.dorsatix.application.delivery.Channel;
import com.dorsatix.application.utils.BiConsumer;
import com.dorsatix.application.utils.Consumer;
import com.dorsatix.infrastructure.IoT.CloudMessage;
import com.dorsatix.infrastructure.IoT.CycleServer;
import com.dorsatix.infrastructure.IoT.NotificationServer;
import com.dorsatix.infrastructure.IoT.encoder.AssemblyFacilities;
import com.dorsatix.infrastructure.sources.urcontrol.client.RCEvent;
import com.dorsatix.infrastructure.sources.urcontrol.client.RCEventDefaultImpl;

import java.io.Closeable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RPCSource implements Channel.Source<CloudMessage> {

    private final AssemblyFacilities facilities;
    private static final Logger LOGGER = LoggerFactory.getLogger(RPCSource.class.getName());
    /**
     * Static, so every instance shares it and each connect replaces the consumer built by the
     * previous one.
     */
    private static Consumer<RCEvent> eventConsumer;

    public RPCSource(AssemblyFacilities facilities) {
        this.facilities = facilities;
    }

    public Closeable connect(final Channel.SourceCallback<CloudMessage> clb, Consumer<Exception> onError) {
        eventConsumer = MessageAssemblers.createProcessor(facilities, clb, new BiConsumer<Exception, MessageAssemblers.MessageAssembler>() {
            public void accept(Exception error, MessageAssemblers.MessageAssembler assembler) {
                LOGGER.warn("Assembler " + assembler, error);
            }
        });

        // Both servers get the same consumer, so notification and cycle events reach the same
        // callback.
        NotificationServer.startListening(eventConsumer);
        CycleServer.startListening(eventConsumer);

        // The lambda closes over nothing from this instance; it stops both servers, including
        // listening started by any other connect.
        return () -> {
            NotificationServer.stopListening();
            CycleServer.stopListening();
        };
    }

    /**
     * Only selectString and meta are overridden; every other selector keeps the base class
     * default.
     */
    public static class NotificationRCEvent extends RCEventDefaultImpl {
        private LogType logType;
        private String msg;
        private String popup;

        public NotificationRCEvent() {
            super();
        }

        public enum LogType {
            LOG("log"),
            ATTENTION("attention"),
            ERROR("error");

            public final String label;

            LogType(String label) {
                this.label = label;
            }
        }

        /**
         * Call this before reading the "level" key, because selectString dereferences logType for
         * it.
         */
        public void setMessage(String message, LogType logType, String popup) {
            this.msg = message;
            this.logType = logType;
            this.popup = popup;
        }

        @Override
        public String selectString(String name) {
            // Recognised keys are "msg", "level" and "popup"; any other name yields the literal
            // text "No matching string", not the base class's empty string.
            if (name.equals("msg")) {
                return msg;
            } else if (name.equals("level")) {
                return logType.label;
            } else if (name.equals("popup")) {
                    return popup;
            }
            return "No matching string";
        }

        String getMessage() {
            return msg;
        }

        LogType getLogType() {
            return logType;
        }

        @Override
        public String meta() {
            // A fixed tag that tells notification events apart from cycle events, which use
            // "CYCLE_NOTIFICATIONS".
            return "INTERNAL_NOTIFICATIONS";
        }
    }

    /**
     * Same pattern as NotificationRCEvent, but it carries a cycle start or end marker, a local
     * timestamp and a cycle name.
     */
    public static class CycleRCEvent extends RCEventDefaultImpl {
        private LogType logType;
        private String localTs;
        private String cycleName;

        public CycleRCEvent() {
            super();
        }

        public enum LogType {
            START("start"),
            END("end");

            public final String label;

            LogType(String label) {
                this.label = label;
            }
        }

        /**
         * The argument order differs from NotificationRCEvent.setMessage: logType comes first
         * here.
         */
        public void setMessage(LogType logType, String localTs, String cycleName) {
            this.localTs = localTs;
            this.logType = logType;
            this.cycleName = cycleName;
        }

        @Override
        public String selectString(String name) {
            // Recognised keys are "localTs", "event" and "cycleName"; "event" dereferences
            // logType, so setMessage must run first.
            if (name.equals("localTs")) {
                return localTs;
            } else if (name.equals("event")) {
                return logType.label;
            } else if (name.equals("cycleName")) {
                return cycleName;
            }
            return "No matching string";
        }
        String getLocalTs() {
            return localTs;
        }

        LogType getLogType() {
            return logType;
        }

        String getCycleName() {
            return cycleName;
        }

        @Override
        public String meta() {
            return "CYCLE_NOTIFICATIONS";
        }
    }
}
