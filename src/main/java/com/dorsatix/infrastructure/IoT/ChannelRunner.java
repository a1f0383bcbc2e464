/*
 * Runs a Channel on a shared scheduled executor: start builds and opens the channel from the
 * source and sink, then schedules a periodic drain cycle and a periodic dead-letter sweep. Each
 * drain cycle reports queued errors, warnings and a liveness signal through callbacks submitted to
 * the same executor, then calls Drain.open. The sweep removes queued messages that match the
 * dead-letter predicate and hands each one to the dead-letter consumer. Before start, the channel
 * and both schedules are null, so getChannel returns null and pause or stop only log errors.
 */
package com.dorsatix.infrastructure.IoT;

import com.dorsatix.application.delivery.Channel;
import com.dorsatix.application.utils.Consumer;
import com.dorsatix.application.utils.Predicate;
import com.dorsatix.application.utils.Supplier;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelRunner<M, T>
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ChannelRunner.class.getName());

    /**
     * A new channel is built by each start call; the field is null until then.
     */
    private Channel<M> channel;
    private ScheduledFuture<?> deliveringActivity;
    private ScheduledFuture<?> deadLetterCleanUpActivity;
    private Consumer<Exception> onError;
    private Consumer<String> onWarning;
    private Consumer<Object> onAlive;

    private final ScheduledExecutorService scheduledExecutor;
    private final Predicate<M> deadLetterPredicate;
    private final Consumer<M> deadLetterConsumer;
    private final Channel.Source<M> source;
    private Channel.Sink<M> sink;
    private final Drain<T> drain;
    private final Config config;


    /**
     * Settings read by start and scheduleDrain. The outer class reads the private fields directly,
     * and only the clock and period have setters, so the queue size of 100 and the idle time of
     * 3000 ms keep their defaults.
     */
    public static class Config
    {
        private int maxQueueSize = 100;
        private long maxIdleTimeMs = 3000;
        private Supplier<Long> clock = new Supplier<Long>()
        {
            @Override
            public Long get()
            {
                return System.currentTimeMillis();
            }
        };
        /**
         * Interval between drain cycles; the first cycle runs with no delay.
         */
        private long periodMs = 1000;

        public Supplier<Long> getClock()
        {
            return clock;
        }

        public void setClock(Supplier<Long> clock)
        {
            this.clock = clock;
        }

        public void setPeriodMs(long periodMs)
        {
            this.periodMs = periodMs;
        }
    }

    /**
     * Called once per drain cycle, after the error, warning and liveness steps; an exception from
     * open is logged and does not stop the schedule.
     */
    public interface Drain<T>
    {
        void open();
    }

    /**
     * Placeholder key passed to onAlive until start replaces it.
     */
    private String sessionKey = "???";

    public ChannelRunner(final ScheduledExecutorService scheduledExecutor,
                         final Config config,
                         final Channel.Source<M> source,
                         final Channel.Sink<M> sink,
                         final Drain<T> drain,
                         final Predicate<M> deadLetterPredicate,
                         final Consumer<M> deadLetterConsumer)
    {
        this.source = source;
        this.sink = sink;
        this.drain = drain;
        this.config = config;
        this.scheduledExecutor = scheduledExecutor;
        this.deadLetterPredicate = deadLetterPredicate;
        this.deadLetterConsumer = deadLetterConsumer;
    }

    public synchronized void start(final String sessionKey,
                                   final Consumer<Exception> onError,
                                   final Consumer<String> onWarning,
                                   final Consumer<Object> onAlive)
    {
        this.sessionKey = sessionKey;
        // Each start builds a fresh channel from the current config, replacing any previous one.
        this.channel = new Channel<>(config.maxQueueSize, config.maxIdleTimeMs, config.getClock());

        channel.open(source, sink);
        this.onError = onError;
        this.onWarning = onWarning;
        this.onAlive = onAlive;
        scheduleDrain();
        scheduleDeadLetterCleanUp();
    }

    private void scheduleDeadLetterCleanUp()
    {
        // The first sweep runs after 100 ms, then every 500 ms.
        this.deadLetterCleanUpActivity = scheduledExecutor.scheduleAtFixedRate(new Runnable()
        {
            @Override
            public void run()
            {
                M removedMessage;
                // Loops until removeFromQueue returns null, so one run can hand over several
                // messages, with one deadLetterConsumer call for each.
                do
                {
                    removedMessage = channel.removeFromQueue(deadLetterPredicate);
                    if (removedMessage != null)
                    {
                        deadLetterConsumer.accept(removedMessage);
                    }
                } while (removedMessage != null);
            }
        }, 100, 500, TimeUnit.MILLISECONDS);
    }

    private void scheduleDrain()
    {
        if (this.deliveringActivity != null)
        {
            // cancel(true) also interrupts a cycle that is running, so a restart does not leave
            // two drain schedules active.
            this.deliveringActivity.cancel(true);
        }

        // Fixed rate with zero initial delay: with the default period, a cycle runs at once and
        // then every 1000 ms.
        this.deliveringActivity = scheduledExecutor.scheduleAtFixedRate(new Runnable()
        {
            @Override
            public void run()
            {
                drain(onError, onWarning, onAlive);
            }
        }, 0, config.periodMs, TimeUnit.MILLISECONDS);
    }


    public synchronized void stop()
    {
        LOGGER.warn("Channel Runner stop");
        // Schedules are cancelled first, so no new drain or sweep starts on a channel that is
        // closing.
        cancelScheduledActivities();
        try
        {
            this.channel.close();
        }
        catch (Exception e)
        {
            LOGGER.error("Unable to close the delivering channel gracefully", e);
        }
    }

    public synchronized void pause()
    {
        LOGGER.warn("Channel Runner pause");
        cancelScheduledActivities();
        try
        {
            // Unlike stop, this pauses rather than closes the channel; a later start still builds
            // a new one.
            this.channel.pause();
        }
        catch (Exception e)
        {
            LOGGER.error("Unable to pause the delivering channel gracefully", e);
        }
    }

    public Channel<M> getChannel()
    {
        return channel;
    }

    /**
     * Each cancel has its own try, so a failure on the first, such as a NullPointerException
     * before start, does not skip the second.
     */
    private synchronized void cancelScheduledActivities()
    {
        try
        {
            this.deliveringActivity.cancel(true);
        }
        catch (Exception e)
        {
            LOGGER.error("Unable to cancel delivering activity gracefully, it might have not been started yet", e);
        }

        try
        {
            this.deadLetterCleanUpActivity.cancel(true);
        }
        catch (Exception e)
        {
            LOGGER.error("Unable to cancel dead letter clean up activity gracefully, it might have not been started yet", e);
        }
        LOGGER.info("All scheduled activities cancelled");
    }

    private void drain(final Consumer<Exception> onError, final Consumer<String> onWarning, final Consumer<Object> onAlive)
    {
        final StringBuilder errorsStringBuilder = new StringBuilder();
        // Queued error text is written into the builder; on true, the text becomes one
        // IllegalStateException.
        boolean isErrorInErrorQueue = channel.probeErrors(errorsStringBuilder);

        if (isErrorInErrorQueue)
        {
            final IllegalStateException combinedExceptions =
                    new IllegalStateException(errorsStringBuilder.toString());
            // The error callback runs later on the executor, not on the thread of this cycle.
            scheduledExecutor.submit(new Runnable()
            {
                @Override
                public void run()
                {
                    onError.accept(combinedExceptions);
                }
            });
            // Throwing out of a scheduleAtFixedRate task suppresses all later runs of that task,
            // so after the first error no drain runs again until start schedules a new one.
            throw combinedExceptions;
        }

        // Warnings go into the same builder, and the warning task reads the builder when it runs,
        // not at this point.
        boolean anyWarnings = channel.probeWarning(errorsStringBuilder);

        if (anyWarnings)
        {
            scheduledExecutor.submit(new Runnable()
            {
                @Override
                public void run()
                {
                    onWarning.accept(errorsStringBuilder.toString());
                }
            });
        }

        // Submitted on every cycle that finds no errors, carrying the session key given to start.
        scheduledExecutor.submit(new Runnable()
        {
            @Override
            public void run()
            {
                onAlive.accept(sessionKey);
            }
        });

        try
        {
            drain.open();
        }
        catch (Exception e)
        {
            // Logged and swallowed so that later cycles still run.
            LOGGER.error("Cannot send a batch properly, an actual error handling will be within next cycle", e);
        }
    }
}
