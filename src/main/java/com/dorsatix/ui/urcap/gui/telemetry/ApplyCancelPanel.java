/*
 * Declares four no-argument, void callbacks that an implementing panel must provide.
 */
package com.dorsatix.ui.urcap.gui.telemetry;

public interface ApplyCancelPanel {
    void apply();

    void cancel();
    
    void enter();

    void exit();

}
