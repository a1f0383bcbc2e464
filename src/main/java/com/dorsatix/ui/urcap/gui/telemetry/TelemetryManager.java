/*
 * Starts, pauses and stops one ChannelRunner that periodically moves CloudMessages from merged
 * sources into an IoT sink. It passes the runner's errors, warnings and liveness signals on to
 * registered listeners. The run state is static, and every transition happens under the instance
 * lock. Each start builds a fresh runner with a new numbered session key, and stop or pause
 * discards it. Errors from the runner are routed back into pause or stop, so a reported error
 * takes the manager out of STARTED.
 */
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

    /**
     * Copy-on-write lists let the runner's threads go through the listeners while other threads
     * add or remove them.
     */
    private final List<Consumer<Exception>> errorListeners = new CopyOnWriteArrayList<>();
    private final List<Consumer<String>> warningListeners = new CopyOnWriteArrayList<>();
    private final List<Consumer<Object>> aliveListeners = new CopyOnWriteArrayList<>();

    /**
     * Static, so it is shared by every instance and readable through getState() without one.
     */
    private static TelemetryManagerState state = TelemetryManagerState.STOPPED;

    private ChannelRunner<CloudMessage, String> channelRunner;
    private long sessionId = 0L;

    /**
     * Placeholder key that is in place whenever no runner is active. dispose() restores it.
     */
    private String sessionKey = "no.session.wrong.state";

    private static TelemetryManager instance;

    public TelemetryManager(
            ScheduledExecutorService scheduledExecutorService,
            AssemblyFacilities facilities) {

        this.scheduledExecutorService = scheduledExecutorService;
        this.facilities = facilities;
        // Each new manager replaces the one that getInstance() returns.
        TelemetryManager.instance = this;
    }

    public static TelemetryManager getInstance() {
        return instance;
    }

    /**
     * Runs startTelemetry on the shared executor. The Future only shows when the start attempt
     * ended.
     */
    public Future<?> startTelemetryAsync(final StartTelemetryRequest request) {
        return scheduledExecutorService.submit(new Runnable() {
            public void run() {
                startTelemetry(request);
            }
        });
    }

    /**
     * The source, sink and runner are built outside the lock. If another thread started telemetry
     * in between, the runner built here is dropped without being started.
     */
    public void startTelemetry(final StartTelemetryRequest request) {
        synchronized (this) {
            // the state is checked again below before the runner is started
            if (state.equals(TelemetryManagerState.STARTED)) {
                return;
            }
        }

        MergedSources source = new MergedSources(facilities);
        IotChannelSink sink = new IotChannelSink(request.pinCode, request.serialNumber);
        ChannelRunner.Drain<String> drain = new ChannelRunner.Drain<String>() {
            @Override
            public void open() {
                try {
                    // Logs what the sink drained, or "Sent nothing" when the Optional is empty.
                    // The ignore marker keeps this periodic line apart from the other log output.
                    final Optional<String> msg = sink.drain();
                    LOGGER.info(logIgnoreMarker,"" +
                            msg.map(new Function<String, String>() {
                                @Override
                                public String apply(String msgs) {
                                    return "Sent: " + msgs;
                                }
                            }).orElse("Sent nothing"));
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so that the executor thread still sees the
                    // interruption.
                    Thread.currentThread().interrupt();
                    LOGGER.warn("Drain thread interrupted", e);
                }
            }
        };
        ChannelRunner.Config config = new ChannelRunner.Config();
        config.setPeriodMs(request.messageSendPeriodMs);
        // A message counts as a dead letter once it has expired at the current time. Dead letters
        // are only traced, not resent.
        Predicate<CloudMessage> deadLetterPredicate = new Predicate<CloudMessage>() {
            @Override
            public boolean test(CloudMessage m) {
                return m.isExpired(System.currentTimeMillis());
            }
        };
        Consumer<CloudMessage> deadLetterConsumer = new Consumer<CloudMessage>() {
            @Override
            public void accept(CloudMessage cloudMessage) {
                LOGGER.trace("Dead letter " + cloudMessage);
            }
        };
        final ChannelRunner<CloudMessage, String> channelRunner = new ChannelRunner<>(scheduledExecutorService,
                config,
                source,
                sink,
                drain,
                deadLetterPredicate,
                deadLetterConsumer);

        // Only STARTED blocks a new start, so a PAUSED or STOPPED manager starts again with a
        // fresh runner.
        synchronized (this) {
            if (state.equals(TelemetryManagerState.STARTED)) {
                return;
            }
            this.channelRunner = channelRunner;
            // The counter grows with each successful start, so the first session is
            // "telemetry.channel.session.0" and the next is "...1".
            this.sessionKey = "telemetry.channel.session." + (sessionId++);
            this.channelRunner.start(sessionKey, errorHandler(), warningHandler(), aliveHandler());
            state = TelemetryManagerState.STARTED;
        }
    }

    /**
     * Does nothing unless telemetry is STARTED, so calling it twice, or after a pause, is
     * harmless.
     */
    public void stopTelemetry() {
        synchronized (this) {
            if (!state.equals(TelemetryManagerState.STARTED)) {
                return;
            }
            channelRunner.stop();
            dispose();
            state = TelemetryManagerState.STOPPED;
            LOGGER.info("Telemetry stopped");
        }
    }

    /**
     * Unlike stop, this asks the runner to pause and leaves the state PAUSED. The runner is still
     * discarded, so a later start builds a new one.
     */
    public void pauseTelemetry() {
        synchronized (this) {
            if (!state.equals(TelemetryManagerState.STARTED)) {
                return;
            }
            channelRunner.pause();
            dispose();
            state = TelemetryManagerState.PAUSED;
            LOGGER.info("Telemetry paused");
        }
    }

    /**
     * Must be called while holding the lock, as stop and pause do, because it clears fields that
     * startTelemetry sets under the lock.
     */
    private void dispose() {
        sessionKey = "no.session.wrong.state";
        channelRunner = null;
        LOGGER.info("Channel runner disposed of");
    }

    public static TelemetryManagerState getState() {
        return state;
    }

    /**
     * The finally block makes pause or stop run even if a listener throws.
     */
    Consumer<Exception> errorHandler() {
        return new Consumer<Exception>() {
            @Override
            public void accept(Exception s) {
                try {
                    LOGGER.error(s.getMessage());
                    for (Consumer<Exception> consumer : errorListeners) {
                        consumer.accept(s);
                    }
                } finally {
                    // The message is read again because the listeners run first and it may be
                    // null. A null message leads to stop.
                    String message = s.getMessage();
                    // a network timeout only pauses the channel, any other error stops it
                    if (message != null && message.contains(ErrorMessage.NETWORK_TIMEOUT.getMessage())) {
                        pauseTelemetry();
                    } else {
                        stopTelemetry();
                    }
                }
            }
        };
    }

    /**
     * Passes each warning text from the runner to every registered warning listener, in the order
     * they were added.
     */
    Consumer<String> warningHandler() {
        return new Consumer<String>() {
            @Override
            public void accept(String s) {
                for (Consumer<String> consumer : warningListeners) {
                    consumer.accept(s);
                }
            }
        };
    }

    /**
     * Passes the runner's liveness signal object unchanged to every registered listener.
     */
    Consumer<Object> aliveHandler() {
        return new Consumer<Object>() {
            @Override
            public void accept(Object s) {
                for (Consumer<Object> consumer : aliveListeners) {
                    consumer.accept(s);
                }
            }
        };
    }

    public void addConnectionErrorListener(Consumer<Exception> listener) {
        errorListeners.add(listener);
    }

    public void removeConnectionErrorListener(Consumer<Exception> listener) {
        errorListeners.remove(listener);
    }

    public void addConnectionAliveListener(Consumer<Object> listener) {
        aliveListeners.add(listener);
    }

    public void removeConnectionAliveListener(Consumer<Object> listener) {
        aliveListeners.remove(listener);
    }
}
