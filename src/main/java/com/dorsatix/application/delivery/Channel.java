/*
 * Moves items from a source to a sink through one shared queue and tracks the channel's health.
 * open connects the source with a callback that stamps lastUpdated and appends to the queue. It
 * then gives the sink that same queue to drain, plus error callbacks that collect exceptions from
 * both sides. The probe methods report a too-long queue, collected errors or a source gone idle,
 * and close or pause shuts both connections.
 */
package com.dorsatix.application.delivery;

import com.dorsatix.application.utils.Consumer;
import com.dorsatix.application.utils.Predicate;
import com.dorsatix.application.utils.Supplier;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Channel<E> {
    private final int maxQueueSize;
    private final long maxIdleTimeMs;
    private final Supplier<Long> clock;
    private final ConcurrentLinkedQueue<E> sharedQueue = new ConcurrentLinkedQueue<E>();
    private final ConcurrentLinkedQueue<Exception> errorQueue = new ConcurrentLinkedQueue<Exception>();

    private Closeable sinkConnection, sourceConnection;
    /**
     * Written by the source callback and read by the probes, so it is volatile to make the latest
     * stamp visible. It stays zero until the first item arrives, so until then elapsed equals the
     * raw clock reading.
     */
    private volatile long lastUpdated;

    private static final Logger LOGGER = LoggerFactory.getLogger(Channel.class.getName());

    public Channel(int maxQueueSize, long maxIdleTimeMs, Supplier<Long> clock) {
        this.maxQueueSize = maxQueueSize;
        this.maxIdleTimeMs = maxIdleTimeMs;
        this.clock = clock;
    }

    public synchronized void open(Source<E> source, Sink<E> sink) {
        openSourceConnection(source);
        openSinkConnection(sink);
    }

    private synchronized void openSourceConnection(Source<E> source) {
        SourceCallback<E> clb = new SourceCallback<E>() {
            @Override
            public void accept(E e) {
                add(e);
            }
        };

        Consumer<Exception> onSourceError = new Consumer<Exception>() {
            @Override
            public void accept(Exception e) {
                errorQueue.add(e);
            }
        };

        sourceConnection = source.connect(clb, onSourceError);
    }

    private synchronized void openSinkConnection(Sink<E> sink) {
        Consumer<Exception> onSinkError = new Consumer<Exception>() {
            @Override
            public void accept(Exception exception) {
                errorQueue.add(exception);
            }
        };
        // The sink receives the live queue itself, not a copy, and removes items from it directly.
        sinkConnection = sink.connect(sharedQueue, onSinkError);
    }

    public synchronized void pause() { // TODO pause and open source & sink
        // open must have run first, because both connections are null until then.
        closeSourceConnection();
        closeSinkConnection();
    }

    public synchronized void close() {
        closeSourceConnection();
        closeSinkConnection();
    }

    private void closeSourceConnection() {
        try {
            sourceConnection.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void closeSinkConnection() {
        try {
            sinkConnection.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean probeWarning(StringBuilder reason) {
        // Evaluation short-circuits: only the first failing check appends its reason. Once the
        // queue-size check passes, dataPointsOk empties the error queue, so a later probe no
        // longer sees those errors.
        return !queueSizeOk(reason) || !dataPointsOk(reason) || !isActive(reason);
    }

    public boolean probeErrors(StringBuilder reason) {
        return !dataPointsOk(reason);
    }

    public E removeFromQueue(Predicate<E> predicate) {
        // Only the head is tested: a non-matching head gives null even if later items match.
        // remove returns false if the sink took the item in between, and then null is returned as
        // well.
        E e = sharedQueue.peek();
        if (e == null) return null; // empty queue: nothing to test
        if (predicate.test(e)) {
            if (sharedQueue.remove(e)) {
                return e;
            }
        }
        return null;
    }

    private void add(E e) {
        lastUpdated = clock.get();
        sharedQueue.add(e);
    }

    private boolean queueSizeOk(StringBuilder reason) {
        if (sharedQueue.size() > maxQueueSize) {
            append(reason, "queue max size exceeded");
            return false;
        }
        return true;
    }

    private boolean dataPointsOk(StringBuilder reason) {
        Exception anyExceptionInErrorQueue = errorQueue.peek();
        if (anyExceptionInErrorQueue != null) {
            StringBuilder combinedErrorMessages = new StringBuilder();
            for (Exception exception : errorQueue) {
                LOGGER.debug(exception.getClass().getSimpleName() + ": " + exception.getMessage() + ",");
                combinedErrorMessages.append(exception.getClass().getSimpleName());
                combinedErrorMessages.append(": ");
                combinedErrorMessages.append(exception.getMessage());
                combinedErrorMessages.append(",");
            }
            // Removes the trailing comma, so two errors read e.g. IOException:
            // a,IllegalStateException: b.
            append(reason, combinedErrorMessages.deleteCharAt(combinedErrorMessages.lastIndexOf(",")).toString() );
            LOGGER.debug("Clearing the error queue");
            errorQueue.clear();
            return false;
        }
        return true;
    }
    private boolean isActive(StringBuilder reason) {
        // Example: with maxIdleTimeMs 5000, a last item at 1000 and a clock of 7000, elapsed is
        // 6000, which is more than 5000, so time out is reported.
        long elapsed = clock.get() - lastUpdated;
        if (elapsed > maxIdleTimeMs) {
            append(reason, "time out");
            return false;
        }
        return true;
    }

    private static void append(Appendable reason, String... msgs) {
        // A StringBuilder never throws here; for other Appendables the first failure stops the
        // remaining messages.
        for (String m : msgs) {
            try {
                reason.append(m);
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
        }
    }

    public interface Source<E> {
        Closeable connect(SourceCallback<E> consumer, Consumer<Exception> onError);
    }

    public interface Sink<E> {
        Closeable connect(ConcurrentLinkedQueue<E> consumer, Consumer<Exception> onError);
    }

    public interface SourceCallback<E> {
        void accept(E e);
    }
}
