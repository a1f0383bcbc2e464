package com.dorsatix.ui.urcap.gui.telemetry;

import com.dorsatix.application.ApplicationSettings;
import com.dorsatix.application.utils.Consumer;
import com.dorsatix.application.utils.Function;
import com.dorsatix.application.utils.Optional;
import com.dorsatix.application.utils.Predicate;
import com.dorsatix.infrastructure.IoT.ChannelRunner;
import com.dorsatix.infrastructure.IoT.CloudMessage;
import com.dorsatix.infrastructure.IoT.ErrorMessage;
import com.dorsatix.infrastructure.IoT.IotChannelSink;
import com.dorsatix.infrastructure.IoT.encoder.AssemblyFacilities;
import com.dorsatix.infrastructure.sources.MergedSources;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;

public class TelemetryManager {
    private final static Logger LOGGER = LoggerFactory.getLogger(TelemetryManager.class.getName());
    private final Marker logIgnoreMarker = ApplicationSettings.Instance().getLogIgnoreMarker();

    private final ScheduledExecutorService scheduledExecutorService;
    private AssemblyFacilities facilities;

    private final List<Consumer<Exception>> errorListeners = new CopyOnWriteArrayList<>();
    private final List<Consumer<String>> warningListeners = new CopyOnWriteArrayList<>();
    private final List<Consumer<Object>> aliveListeners = new CopyOnWriteArrayList<>();

    private TelemetryManagerState state = TelemetryManagerState.STOPPED;
    private ChannelRunner<CloudMessage, String> channelRunner;
    private long sessionId = 0;
    private String sessionKey = "no.session.wrong.state";

    public TelemetryManager(ScheduledExecutorService scheduledExecutorService, AssemblyFacilities facilities) {
        this.scheduledExecutorService = scheduledExecutorService;
        this.facilities = facilities;
    }

    public Future<?> startTelemetryAsync(final StartTelemetryRequest request) {
        return scheduledExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                startTelemetry(request);
            }
        });
    }

    public void startTelemetry( StartTelemetryRequest request ) {
        synchronized( this ) {
            // the state is checked again below before the runner is started
            if( state.equals(TelemetryManagerState.STARTED) ) {
                return;
            }
        }

        final MergedSources source = new MergedSources(facilities);
        final IotChannelSink sink = new IotChannelSink(request.pinCode, request.serialNumber);
        ChannelRunner.Drain<String> drain = new ChannelRunner.Drain<String>() {

            @Override
            public void open() {
                try {
                    Optional<String> msg = sink.drain();
                    LOGGER.info(logIgnoreMarker, "" + msg.map(new Function<String, String>() {
                        @Override
                        public String apply(String msgs) {
                            return "Sent: " + msgs;
                        }
                    }).orElse("Sent nothing"));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    LOGGER.warn("Drain thread interrupted", e);
                }
            }
        };

        ChannelRunner.Config config = new ChannelRunner.Config();
        config.setPeriodMs(request.messageSendPeriodMs);

        Predicate<CloudMessage> deadLetterPredicate = new Predicate<CloudMessage>() {
            @Override
            public boolean test(CloudMessage m) {
                return m.isExpired(System.currentTimeMillis());
            }
        };

        Consumer<CloudMessage> deadLetterConsumer = new Consumer<CloudMessage>() {
            @Override
            public void accept(CloudMessage message) {
                LOGGER.trace("Dead letter " + message);
            }
        };

        final ChannelRunner<CloudMessage, String> channelRunner =
                new ChannelRunner<>(scheduledExecutorService, config, source, sink, drain, deadLetterPredicate, deadLetterConsumer);

        synchronized( this ) {
            if( state.equals(TelemetryManagerState.STARTED) ) {
                return;
            }
            state = TelemetryManagerState.STARTED;
            this.channelRunner = channelRunner;
            sessionKey = "telemetry.channel.session." + sessionId++;
            this.channelRunner.start(sessionKey, errorHandler(), warningHandler(), aliveHandler());
        }

    }

    public void stopTelemetry() {
        synchronized( this ) {
            if( !state.equals(TelemetryManagerState.STARTED) ) {
                return;
            }

            channelRunner.stop();
            dispose();
            state = TelemetryManagerState.STOPPED;
            LOGGER.info("Telemetry stopped");
        }
    }

    public void pauseTelemetry() {
        synchronized( this ) {
            if( !state.equals(TelemetryManagerState.STARTED) ) {
                return;
            }
            channelRunner.pause();
            dispose();
            state = TelemetryManagerState.PAUSED;
            LOGGER.info("Telemetry paused");
        }
    }

    private void dispose() {
        sessionKey = "no.session.wrong.state";
        channelRunner = null;
        LOGGER.info("Channel runner disposed of");
    }

    public TelemetryManagerState getState() {
        return state;
    }

    Consumer<Exception> errorHandler(){
        return new Consumer<Exception>() {
            @Override
            public void accept(Exception e) {
                try {
                    for (Consumer<Exception> consumer : errorListeners) {
                        consumer.accept(e);
                        LOGGER.error(e.getMessage());
                    }
                } finally {
                    // a network timeout only pauses the channel, any other error stops it
                    if (e.getMessage() != null && e.getMessage().contains(ErrorMessage.NETWORK_TIMEOUT.getMessage())) {
                        pauseTelemetry();
                    } else {
                        stopTelemetry();
                    }
                }
            }
        };
    }

    Consumer<String> warningHandler(){
        return new Consumer<String>() {
            @Override
            public void accept(String s) {
                for (Consumer<String> consumer : warningListeners){
                    consumer.accept(s);
                }
            }
        };
    }

    Consumer<Object> aliveHandler(){
        return new Consumer<Object>() {
            @Override
            public void accept(Object sc) {
                for (Consumer<Object> consumer : aliveListeners){
                    consumer.accept(sc);
                }
            }
        };
    }

    public void addConnectionErrorListener(Consumer<Exception> listener){
        errorListeners.add(listener);
    }

    public void removeConnectionErrorListener(Consumer<Exception> listener) {
        errorListeners.remove(listener);
    }

    public void addConnectionAliveListener(Consumer<Object> listener){
        aliveListeners.add(listener);
    }

    public void removeConnectionAliveListener(Consumer<Object> listener){
        aliveListeners.remove(listener);
    }
}
