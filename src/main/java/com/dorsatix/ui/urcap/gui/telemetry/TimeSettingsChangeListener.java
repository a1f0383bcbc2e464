/*
 * Callback that TimeZonePanel fires when the user changes a time zone selection.
 */
package com.dorsatix.ui.urcap.gui.telemetry;

public interface TimeSettingsChangeListener
{
    void timezoneSettingsChanged();
}
