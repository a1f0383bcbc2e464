/*
 * Turns incoming log, attention and error calls into notification events and passes each to one
 * shared static callback. Instances hold no state, so every instance feeds whichever listener
 * startListening set last, and stopListening puts back a do-nothing callback so later calls are
 * dropped.
 */
package com.dorsatix.infrastructure.IoT;

import com.dorsatix.application.utils.Consumer;
import com.dorsatix.infrastructure.sources.RPCSource;
import com.dorsatix.infrastructure.sources.urcontrol.client.RCEvent;

import java.util.concurrent.atomic.AtomicReference;

public class NotificationServer {
    /**
     * The no-op default lets produceMessage call the stored callback without a null check.
     */
    private static final  Consumer<RCEvent> NULL_CLB_REF = new Consumer<RCEvent>() {
        @Override
        public void accept(RCEvent event) {/*Ignored*/}
    };
    private static final AtomicReference<Consumer<RCEvent>> callbackReference = new AtomicReference<Consumer<RCEvent>>(NULL_CLB_REF);

    /**
     * Starts subscription to new events.
     */
    public static void startListening(Consumer<RCEvent> callback) {
        // Replaces any earlier listener, since only one is kept; a null callback is stored as
        // given.
        callbackReference.set(callback);
    }

    /**
     * Callback method: called by RPC client.
     * Forwards the message to the registered listener.
     */
    public boolean log(String msg, String popup) {

        produceMessage(msg, RPCSource.NotificationRCEvent.LogType.LOG, popup);
        // The result is true whenever the listener returns normally.
        return true;
    }

    public boolean attention(String msg, String popup)
    {
        produceMessage(msg, RPCSource.NotificationRCEvent.LogType.ATTENTION, popup);
        return true;
    }

    public boolean error(String msg, String popup)
    {
        produceMessage(msg, RPCSource.NotificationRCEvent.LogType.ERROR, popup);
        return true;
    }

    private void produceMessage(String msg, RPCSource.NotificationRCEvent.LogType type, String popup)
    {
        RPCSource.NotificationRCEvent event = new RPCSource.NotificationRCEvent();
        event.setMessage(msg, type, popup);
        // The reference is read once per event, so a concurrent stopListening only affects events
        // produced afterwards.
        callbackReference.get().accept(event);
    }

    public static void stopListening() {
        callbackReference.set(NULL_CLB_REF);
    }
}
