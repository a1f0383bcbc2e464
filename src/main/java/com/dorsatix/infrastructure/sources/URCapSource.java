/*
 * Delivers messages that other code puts into a static queue to the channel, polling once per
 * second on a single scheduler thread. Each message is wrapped as a one-key JSON object and sent
 * with a new message number on the "externals" topic. A static flag reports whether connect is
 * active, and closing clears it and stops the scheduler.
 */
package com.dorsatix.infrastructure.sources;

import com.dorsatix.application.delivery.Channel;
import com.dorsatix.application.utils.Consumer;
import com.dorsatix.domain.CustomUrCapMessage;
import com.dorsatix.infrastructure.IoT.CloudMessage;
import com.dorsatix.infrastructure.IoT.encoder.AssemblyFacilities;
import com.dorsatix.infrastructure.IoT.encoder.RCEventEncoder;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class URCapSource implements Channel.Source<CloudMessage> {
    private static final Logger LOGGER = LoggerFactory.getLogger(URCapSource.class.getName());

    /**
     * Static and shared by all instances, so producers can enqueue through AddMessageToQueue
     * without holding a source.
     */
    protected static ConcurrentLinkedQueue<CustomUrCapMessage> sharedQueue = new ConcurrentLinkedQueue<>();
    protected static Boolean Connected = false;

    private AssemblyFacilities assemblyFacilities;

    public URCapSource(AssemblyFacilities facilities) {
        this.assemblyFacilities = facilities;
    }

    public static void AddMessageToQueue(CustomUrCapMessage message) {
        sharedQueue.add(message);
    }

    public static Boolean IsConnected() {
        return Connected;
    }

    public Closeable connect(final Channel.SourceCallback<CloudMessage> clb, Consumer<Exception> channelError) {
        // Set before scheduling and cleared only by the returned Closeable.
        Connected = true;
        final ScheduledExecutorService scheduledExecutor = Executors.newScheduledThreadPool(1);
        LOGGER.debug("connected URCapSource");

        // At most one message is taken per tick, so five queued messages need about five seconds
        // to go out.
        scheduledExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // an exception would end this task and no later message would be delivered
                try {
                    final CustomUrCapMessage customUrCapMessage = sharedQueue.poll();
                    if (customUrCapMessage == null) {
                        return;
                    }

                    // Each delivered message takes the next number from the shared facilities
                    // counter.
                    final long id = assemblyFacilities.messageNumIncrementAndGet();
                    final int deduplicationId = RCEventEncoder.reserveDeduplicationId(customUrCapMessage.getName());
                    final String template = "{\"%s\": %s}";
                    // Name and payload are inserted as they are, without escaping; name "temp"
                    // with payload "21" gives {"temp": 21}.
                    String payload = String.format(template, customUrCapMessage.getName(), customUrCapMessage.getPayload());

                    clb.accept(new CloudMessage(id, "externals", payload));
                } catch (RuntimeException e) {
                    // Only RuntimeException is caught, which is enough to keep the periodic task
                    // scheduled.
                    LOGGER.error("Unable to deliver a message from the URCap API", e);
                }
            }
        }, 1L, 1L, TimeUnit.SECONDS);

        return new Closeable() {
            public void close() throws IOException {
                // shutdownNow stops the poller, but any messages still queued stay in the static
                // queue.
                Connected = false;
                scheduledExecutor.shutdownNow();
            }
        };
    }
}
