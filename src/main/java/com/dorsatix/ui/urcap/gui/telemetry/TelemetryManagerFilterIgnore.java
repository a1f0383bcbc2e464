/*
 * Denies INFO log events that carry the application's ignore marker, unless the message is exactly
 * "Sent nothing". Every other event gets NEUTRAL, so later filters and appenders still decide.
 */
package com.dorsatix.ui.urcap.gui.telemetry;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

import com.dorsatix.application.ApplicationSettings;

import org.slf4j.Marker;

public class TelemetryManagerFilterIgnore extends Filter<ILoggingEvent> {
    /**
     * The marker is read once, when this filter instance is constructed.
     */
    private final Marker logIgnoreMarker = ApplicationSettings.Instance().getLogIgnoreMarker();

    @Override
    public FilterReply decide(ILoggingEvent event) {
        // matches() tests the whole message as a regex, so only an exact "Sent nothing" escapes
        // denial.
        if (event.getLevel() == Level.INFO
                && event.getMarker() != null
                && event.getMarker().equals(logIgnoreMarker)
                && !event.getFormattedMessage().matches("Sent nothing")
                ) {
            return FilterReply.DENY;
        } else {
            return FilterReply.NEUTRAL;
        }
    }
}
