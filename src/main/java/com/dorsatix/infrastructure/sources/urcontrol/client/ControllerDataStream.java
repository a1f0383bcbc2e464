/*
 * A closeable stream of controller events that hands each event to the consumer given to
 * setUpReceiver.
 */
package com.dorsatix.infrastructure.sources.urcontrol.client;

import com.dorsatix.application.utils.Consumer;

import java.io.Closeable;

public interface ControllerDataStream extends Closeable {

    void setUpReceiver(Consumer<RCEvent> consumer);
}
