/*
 * Samples the host's CPU load and available memory on its own scheduler thread every 200 ms. Each
 * sample is wrapped as an event and fed through a processor built from the facilities, which hands
 * the results to the callback. connect starts the schedule and returns a Closeable that stops it.
 * The encoders read the sample values back from the event by field name.
 */
package com.dorsatix.infrastructure.sources;

import com.dorsatix.application.delivery.Channel;
import com.dorsatix.application.utils.BiConsumer;
import com.dorsatix.application.utils.Consumer;
import com.dorsatix.infrastructure.IoT.CloudMessage;
import com.dorsatix.infrastructure.IoT.encoder.AssemblyFacilities;
import com.dorsatix.infrastructure.sources.urcontrol.client.RCEvent;
import com.dorsatix.infrastructure.sources.urcontrol.client.RCEventDefaultImpl;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileReader;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Produces the INTERNAL_OS_METRICS events of the machine the URCap runs on (system CPU load, available memory)
 * for the MetricsOS encoder, as often as the robot state arrives (the cycled message lives 400 ms).
 */
public class OSMetricsSource implements Channel.Source<CloudMessage> {

    private static final Logger LOGGER = LoggerFactory.getLogger(OSMetricsSource.class.getName());
    /**
     * Used as both the first delay and the period, so the first sample comes 200 ms after connect.
     */
    private static final long PERIOD_MS = 200;

    private final AssemblyFacilities facilities;

    public OSMetricsSource(AssemblyFacilities facilities) {
        this.facilities = facilities;
    }

    public Closeable connect(final Channel.SourceCallback<CloudMessage> clb, Consumer<Exception> onError) {
        // The processor reports an assembler's failure here, and it is logged as a warning
        // together with the assembler.
        final Consumer<RCEvent> processor = MessageAssemblers.createProcessor(facilities, clb, new BiConsumer<Exception, MessageAssemblers.MessageAssembler>() {
            public void accept(Exception error, MessageAssemblers.MessageAssembler assembler) {
                LOGGER.warn("Assembler " + assembler, error);
            }
        });
        // Each connect gets a fresh single-thread executor, so each connection samples on its own
        // thread.
        final ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
        scheduledExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Under ScheduledExecutorService, an exception escaping this run cancels every
                // later sample.
                processor.accept(new OSMetricsRCEvent(systemCpuLoad(), availableMemory()));
            }
        }, PERIOD_MS, PERIOD_MS, TimeUnit.MILLISECONDS);

        return new Closeable() {
            public void close() throws IOException {
                // shutdownNow interrupts a sample in progress and drops pending runs; close does
                // not wait for the thread to end.
                scheduledExecutor.shutdownNow();
            }
        };
    }

    // 0.0 ... 1.0
    private static double systemCpuLoad() {
        final OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        if (os instanceof com.sun.management.OperatingSystemMXBean) {
            return ((com.sun.management.OperatingSystemMXBean) os).getSystemCpuLoad();
        }
        // Falls back to the one-minute load average divided by the processor count: a load of 2.0
        // on 4 processors gives 0.5.
        return os.getSystemLoadAverage() / os.getAvailableProcessors();
    }

    // bytes: MemAvailable of /proc/meminfo, else the free physical memory
    private static long availableMemory() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemAvailable:")) {
                    // A line such as "MemAvailable:  2048000 kB" keeps only its digits, 2048000,
                    // and times 1024 that gives 2097152000 bytes.
                    return Long.parseLong(line.replaceAll("[^0-9]", "")) * 1024;
                }
            }
        } catch (IOException | NumberFormatException e) {
            // A missing file or an unparsable number only logs at debug level; the JVM's figures
            // are used instead.
            LOGGER.debug("No /proc/meminfo: {}", e.getMessage());
        }
        final OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        if (os instanceof com.sun.management.OperatingSystemMXBean) {
            return ((com.sun.management.OperatingSystemMXBean) os).getFreePhysicalMemorySize();
        }
        // The last fallback is the free memory of this JVM's heap, not of the machine.
        return Runtime.getRuntime().freeMemory();
    }

    /**
     * A fixed sample: it answers only systemCpuLoad, availableMemory and its meta itself, and
     * every other name goes to the default implementation.
     */
    static class OSMetricsRCEvent extends RCEventDefaultImpl {
        private final double systemCpuLoad;
        private final long availableMemory;

        OSMetricsRCEvent(double systemCpuLoad, long availableMemory) {
            this.systemCpuLoad = systemCpuLoad;
            this.availableMemory = availableMemory;
        }

        @Override
        public double selectDouble(String name) {
            return name.equals("systemCpuLoad") ? systemCpuLoad : super.selectDouble(name);
        }

        @Override
        public long selectLong(String name) {
            return name.equals("availableMemory") ? availableMemory : super.selectLong(name);
        }

        @Override
        public String meta() {
            return "INTERNAL_OS_METRICS";
        }
    }
}
