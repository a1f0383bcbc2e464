/*
 * The three states a telemetry manager can be in.
 */
package com.dorsatix.ui.urcap.gui.telemetry;

public enum TelemetryManagerState {STARTED, PAUSED, STOPPED}
