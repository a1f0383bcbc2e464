package com.dorsatix.ui.urcap.gui.installers;

/**
 * The type Usb eth driver helper.
 */
public abstract class USBEthDriverHelper {

    /**
     * Show removal complete message.
     */
    public abstract void showRemovalCompleteMessage();

    /**
     * Show installation complete message.
     */
    public abstract void showInstallationCompleteMessage();

}
