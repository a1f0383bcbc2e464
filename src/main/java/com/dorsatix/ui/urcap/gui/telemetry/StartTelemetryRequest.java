/*
 * Immutable value carrying a pin code, a serial number and a message send period in milliseconds,
 * all fixed at construction.
 */
package com.dorsatix.ui.urcap.gui.telemetry;

public class StartTelemetryRequest {

    public final String pinCode;
    public final String serialNumber;
    public final long messageSendPeriodMs;

    public StartTelemetryRequest(String pinCode, String serialNumber, long messageSendPeriodMs) {
        this.pinCode = pinCode;
        this.serialNumber = serialNumber;
        this.messageSendPeriodMs = messageSendPeriodMs;
    }

}
