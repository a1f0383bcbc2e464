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
    private static final Logger LOGGER = LoggerFactory.getLogger(TelemetryManager.class.getName());
    private final Marker logIgnoreMarker = ApplicationSettings.Instance().getLogIgnoreMarker();
    private final ScheduledExecutorService scheduledExecutorService;
    private AssemblyFacilities facilities;
    private final List<Consumer<Exception>> errorListeners = new CopyOnWriteArrayList<Consumer<Exception>>();
    private final List<Consumer<String>> warningListeners = new CopyOnWriteArrayList<Consumer<String>>();
    private final List<Consumer<Object>> aliveListeners = new CopyOnWriteArrayList<Consumer<Object>>();
    private static TelemetryManagerState state = TelemetryManagerState.STOPPED;
    private ChannelRunner<CloudMessage, String> channelRunner;
    private long sessionId = 0L;
    private String sessionKey            = "no.session.wrong.state";
	private static TelemetryManager instance;

    public TelemetryManager(ScheduledExecutorService scheduledExecutorService, AssemblyFacilities facilities) {
        this.scheduledExecutorService = scheduledExecutorService;
        this.facilities = facilities;
        instance = this;
    }

	public static TelemetryManager getInstance() {
		return instance;
	}

    public Future<?>startTelemetryAsync(final StartTelemetryRequest request) {
        return scheduledExecutorService.submit(new Runnable() {
            public void run() {
                startTelemetry(request);
            }
        });
    }

    public void startTelemetry(final StartTelemetryRequest request) {

        synchronized (this) {
            if(state.equals(TelemetryManagerState.STARTED)) {return;}
        }

        MergedSources source = new MergedSources(facilities);
        final IotChannelSink sink = new IotChannelSink(request.pinCode, request.serialNumber);
        ChannelRunner.Drain<String> drain = new ChannelRunner.Drain<String>() {
            @Override
            public void open() {
                try {
                    String s = sink.drain()
                            .map(new Function<String, String>() {
                                @Override
                                public String apply(String messages) {
                                    return "Sent: " + messages;
                                }
                            })
                            .orElse("Sent nothing");
		            LOGGER.info(logIgnoreMarker, "" + s);
                }
                catch( InterruptedException e ) {
                    Thread.currentThread().interrupt();
                    LOGGER.warn("Drain thread interrupted", e);
                }
            }
        };

        ChannelRunner.Config config = new ChannelRunner.Config();
        config.setPeriodMs(request.messageSendPeriodMs);

        Predicate<CloudMessage> deadLetterPredicate = new Predicate<CloudMessage>() {
            public boolean test(CloudMessage m) {
                return m.isExpired(System.currentTimeMillis());
            }
        };

        Consumer<CloudMessage> deadLetterConsumer = new Consumer<CloudMessage>() {
            public void accept(CloudMessage message) {
                LOGGER.trace("Dead letter " + message);
            }
        };

        ChannelRunner<CloudMessage, String> channelRunner = new ChannelRunner<CloudMessage, String>(scheduledExecutorService, config, source, sink, drain, deadLetterPredicate, deadLetterConsumer);

        synchronized (this) {
            if(state.equals(TelemetryManagerState.STARTED)) {return;}
            state = TelemetryManagerState.STARTED;
            this.channelRunner = channelRunner;
	        sessionKey = "telemetry.channel.session." + this.sessionId++;
            this.channelRunner.start(sessionKey, errorHandler(), warningHandler(), aliveHandler());
        }
    }

    public void stopTelemetry() {

        synchronized (this) {
            if(!state.equals(TelemetryManagerState.STARTED)) {return;}
            channelRunner.stop();
            dispose();
            state = TelemetryManagerState.STOPPED;
	        LOGGER.info("Telemetry stopped");
        }
    }

    public void pauseTelemetry() {

        synchronized (this) {
            if(!state.equals(TelemetryManagerState.STARTED)) {return;}
            channelRunner.pause();
            dispose();
            state = TelemetryManagerState.PAUSED;
	        LOGGER.info("Telemetry paused");
        }
    }

    private void dispose()
    {
        sessionKey = "no.session.wrong.state";
        channelRunner = null;
        LOGGER.info("Channel runner disposed of");
    }

    public static TelemetryManagerState getState() {
        return state;
    }

    Consumer<Exception> errorHandler() {
        return new Consumer<Exception>() {
            @Override
            public void accept(Exception exception) {
	            try {
		            for (Consumer<Exception> consumer : errorListeners) {
			            consumer.accept(exception);
			            LOGGER.error(exception.getMessage());
		            }
	            } finally {
		            String message = exception.getMessage();
		            if (message != null && message.contains(ErrorMessage.NETWORK_TIMEOUT.getMessage())){
			            pauseTelemetry();
		            } else {
			            stopTelemetry();
		            }
	            }
            }
        };
    }

    Consumer<String> warningHandler() {
        return new Consumer<String>() {
            @Override
            public void accept(String warning) {
                for (Consumer<String> consumer : warningListeners) {
                    consumer.accept(warning);
                }
            }
        };
    }

    Consumer<Object> aliveHandler()
    {
        return new Consumer<Object>()
        {
            public void accept( Object aliveKey )
            {
                for( Consumer<Object> consumer : aliveListeners )
                {
                    consumer.accept( aliveKey );
                }
            }
        };
    }

    public void addConnectionErrorListener(Consumer<Exception> listener) { errorListeners.add(listener); }
    public void removeConnectionErrorListener(Consumer<Exception> listener) { errorListeners.remove(listener); }
    public void addConnectionAliveListener( Consumer<Object> listener)
    {
        aliveListeners.add( listener ); }
    public void removeConnectionAliveListener( Consumer<Object> listener)
    {
        aliveListeners.remove( listener );
    }
}
