/*
 * Decides at startup whether to install prerequisites or auto-connect telemetry directly. If setup
 * is required or VNC is missing, a background thread installs telemetry when the installer is
 * ready, auto-connects on success, and then installs the remote-access prerequisites. Otherwise it
 * repairs the network interface if drivers were installed before, then auto-connects on the
 * calling thread. Auto-connect starts telemetry asynchronously only when InfoStore holds an
 * enabled flag, a pin code and a serial number.
 */
package com.dorsatix.ui.urcap.gui.impl;

import com.dorsatix.ui.urcap.gui.installers.InstallationFactory;
import com.dorsatix.ui.urcap.gui.installers.TelemetryInstaller;
import com.dorsatix.ui.urcap.gui.installers.USBEthernetDriverInstaller;
import com.dorsatix.ui.urcap.gui.installers.VncInstaller;
import com.dorsatix.ui.urcap.gui.telemetry.StartTelemetryRequest;
import com.dorsatix.ui.urcap.gui.telemetry.TelemetryManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoConnectTelemetryRequest {

    private final TelemetryManager telemetryManager;
    private final TelemetryInstaller telemetryInstaller = InstallationFactory.getTelemetryInstaller();
    private final VncInstaller vncInstaller = InstallationFactory.getVncInstaller();
    private final USBEthernetDriverInstaller usbEthernetDriverInstaller = InstallationFactory.getUsbEthernetDriverInstaller();

    private final static Logger LOGGER = LoggerFactory.getLogger(AutoConnectTelemetryRequest.class.getName());

    private final InfoStore infoStore;

    /**
     * Starts true and is changed only by the install thread, so it stays true when no install runs
     * or the installer is not ready.
     */
    public boolean telemetryInstallationSuccessful = true;

    public AutoConnectTelemetryRequest(TelemetryManager telemetryManager) {
        this.telemetryManager = telemetryManager;
        this.infoStore = InfoStore.getInstance();
    }

    /**
     * Checks the latest version of Telemetry is installed and the prerequisites are downloaded and installed
     */
    public void startAutoConnect() {
        // Either condition takes the install path, where the network-interface repair below is not
        // run.
        if (telemetryInstaller.isInitialSetupRequired() || !vncInstaller.isVncInstalled()) {
            initialize();
        } else {
            if (usbEthernetDriverInstaller.hasDriversPreviouslyInstalled()) {
                usbEthernetDriverInstaller.fixNetworkInterface();
            }
            autoConnectIfConfigured();
        }
    }

    /**
     * Installs the telemetry prerequisites and then the remote access prerequisites in a background thread
     */
    private void initialize() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!telemetryInstaller.isReadyToInstall()) {
                    // Ending here also skips the remote-access prerequisites.
                    return;
                }
                LOGGER.error("Installing telemetry prerequisites ..");
                boolean installationSuccessful = telemetryInstaller.installTelemetry();
                if (installationSuccessful) {
                    telemetryInstallationSuccessful = true;
                    autoConnectIfConfigured();
                } else {
                    telemetryInstallationSuccessful = false;
                    LOGGER.error("Error installing prerequisites. Check error logs for more information.");
                }

                // Runs whether the telemetry install succeeded or failed; on success auto-connect
                // has already returned, because telemetry starts asynchronously.
                vncInstaller.installPrerequisitesForRemoteAccess();
            }
        }).start();
    }

    /**
     * Checks if auto-connect is enabled in config
     * If yes, tries to connect to myUR platform using the pincode in config file
     */
    private void autoConnectIfConfigured() {
        boolean autoConnect = infoStore.findAutoConnect();
        String pinCode = infoStore.findPinCode();
        String serialNumber = infoStore.findSerialNumber();
        long periodMillis = infoStore.findPeriodMillisOrUserDefault();
        // The pin must be non-null and non-empty, and serialNumber is assumed non-null. Example:
        // autoConnect true with pin "" logs "not configured" and starts nothing.
        if (autoConnect && pinCode != null && !pinCode.isEmpty() && serialNumber.length() > 0) {
            LOGGER.info("Starting up the data synchronization due to configuration");
            telemetryManager.startTelemetryAsync(new StartTelemetryRequest(pinCode, serialNumber, periodMillis));
        } else {
            LOGGER.info("Autoconnect is not configured");
        }
    }
}
