/*
 * Turns cycle start and stop calls into CycleRCEvent objects stamped with the current UTC time,
 * and hands them to one callback shared by all instances through a static AtomicReference.
 * startListening installs the callback and stopListening puts back a no-op, so events produced
 * with no listener are dropped.
 */
package com.dorsatix.infrastructure.IoT;

import com.dorsatix.application.utils.Consumer;
import com.dorsatix.infrastructure.sources.RPCSource;
import com.dorsatix.infrastructure.sources.urcontrol.client.RCEvent;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicReference;

public class CycleServer {
    /**
     * No-op callback, so produceMessage never needs a null check.
     */
    private static final Consumer<RCEvent> NULL_CLB_REF = new Consumer<RCEvent>() {
        @Override
        public void accept(RCEvent rcEvent) {

        }
    };

    private static final AtomicReference<Consumer<RCEvent>> callbackReference = new AtomicReference<>(NULL_CLB_REF);

    public static void startListening(final Consumer<RCEvent> callback) {
        callbackReference.set(callback);
    }

    public boolean start(final String cycleName) {
        produceMessage(RPCSource.CycleRCEvent.LogType.START, cycleName);
        // Always returns true; the callback runs on the caller's thread before this returns, and
        // any exception it throws propagates.
        return true;
    }

    public boolean stop(final String cycleName) {
        produceMessage(RPCSource.CycleRCEvent.LogType.END, cycleName);
        return true;
    }

    private void produceMessage(final RPCSource.CycleRCEvent.LogType type, final String cycleName) {
        final RPCSource.CycleRCEvent event = new RPCSource.CycleRCEvent();
        // The timestamp is an ISO-8601 instant in UTC ending in Z.
        event.setMessage(type, ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ISO_INSTANT), cycleName);
        callbackReference.get().accept(event);
    }

    public static void stopListening() {
        callbackReference.set(NULL_CLB_REF);
    }
}
