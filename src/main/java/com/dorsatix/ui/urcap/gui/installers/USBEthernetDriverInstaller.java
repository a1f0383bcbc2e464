/*
 * Installs or removes USB Ethernet drivers by running one script from the daemon directory on a
 * background thread. On exit code 0 it records the result in the shared TelemetryInstaller's
 * indicator file, tells the caller's helper, and shows a closeable dialog. Separately, it checks
 * /etc/network/interfaces for the usb_remote0 block; if the block is missing, it inserts it and
 * restarts networking. Both script runs go through the inherited synchronized execute on this
 * instance, so an install and an uninstall never run at the same time.
 */
package com.dorsatix.ui.urcap.gui.installers;

import com.dorsatix.application.ApplicationSettings;
import com.dorsatix.ui.urcap.gui.impl.Directories;
import com.dorsatix.ui.urcap.gui.telemetry.OptionsMessageDialogBuilder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ResourceBundle;
import java.util.Scanner;

import javax.swing.JDialog;

import lombok.extern.slf4j.Slf4j;

/**
 * The type Usb ethernet driver installer.
 */
@Slf4j
public class USBEthernetDriverInstaller extends InstallationHelper {

    private final String INSTALL_SCRIPT_NAME = "installUSBEthernetDriver.py";
    /**
     * InstallationFactory assigns its telemetry installer before it builds this class, so this
     * field is set when the factory creates this object.
     */
    private final TelemetryInstaller telemetryInstaller = InstallationFactory.getTelemetryInstaller();

    /**
     * These are the same file names TelemetryInstaller uses, and both classes choose the directory
     * the same way. A driver run therefore writes to the progress file that getTelemetryJobState
     * reads.
     */
    private final String PROGRESS_FILE = "TelemetryProgress.txt";
    private final String INSTALLATION_LOG_NAME = "myUR_installation.log";

    /**
     * Only the begin tag is searched for when checking for the block; the end tag is only ever
     * written.
     */
    private final String beginTag = "#REMOTESETUP_BEGIN usb_remote0";
    private  final String endTag = "#REMOTESETUP_END usb_remote0";

    private  final String interface_filename = "/etc/network/interfaces";
    private final String INSTALL_DIRECTORY;
    private static JDialog infoDialogBeingShown;
    private static ResourceBundle bundle = ApplicationSettings.Instance().getBundle();


    /**
     * Instantiates a new Usb ethernet driver installer.
     */
    public USBEthernetDriverInstaller() {
        boolean isOnURSimVM = Directories.isOnURSimVM();
        // Uses the same rule as TelemetryInstaller: /tmp/ off a robot and off the simulator VM,
        // /data/myUR/ otherwise.
        INSTALL_DIRECTORY = !isRealRobot() && !isOnURSimVM ? "/tmp/" : "/data/myUR/";
    }

    /**
     * Install drivers.
     *
     * @param usbEthDriverHelper the helper
     */
    public void installDrivers(USBEthDriverHelper usbEthDriverHelper) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // execute returns the script's exit code, or -1 if the process could not start;
                // any value other than 0 skips every step below, so no flag, callback or dialog
                // follows a failure.
                int installed = USBEthernetDriverInstaller.this.execute(getScriptFilePath(INSTALL_SCRIPT_NAME), "INSTALL", INSTALL_DIRECTORY, PROGRESS_FILE, INSTALLATION_LOG_NAME);
                if(installed == 0) {
                    // Writes usb.ethernet.driver.installed=true into the indicator file. That
                    // update loads the existing file first, so it only takes effect once telemetry
                    // has created the file.
                    telemetryInstaller.setUSBEthernetDriverInstalled(true);
                    usbEthDriverHelper.showInstallationCompleteMessage();
                    showCloseableDialog(bundle.getString("telemetry.usb.ethernet.package.installed.success.label"), bundle.getString("install.label"));
                    log.info("USB Ethernet drivers installed");
                }
            }
        }).start();
    }

    /**
     * Un install drivers.
     *
     * @param usbEthDriverHelper the helper
     */
    public void unInstallDrivers(USBEthDriverHelper usbEthDriverHelper) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs the same script as installation, with UNINSTALL as the task argument.
                int unInstalled = USBEthernetDriverInstaller.this.execute(getScriptFilePath(INSTALL_SCRIPT_NAME), "UNINSTALL", INSTALL_DIRECTORY, PROGRESS_FILE, INSTALLATION_LOG_NAME);
                if(unInstalled == 0){
                    telemetryInstaller.setUSBEthernetDriverInstalled(false);
                    usbEthDriverHelper.showRemovalCompleteMessage();
                    showCloseableDialog(bundle.getString("telemetry.usb.ethernet.package.uninstalled.success.label"), bundle.getString("uninstall.label"));
                    log.info("USB Ethernet drivers un-installed");
                }
            }
        }).start();
    }


    /**
     * Is usb eth adaptor configuration available boolean.
     *
     * @return the boolean
     */
    public boolean isUsbEthAdaptorConfigurationAvailable() {
        final File f = new File(interface_filename);
        // A missing interfaces file counts as already configured, so fixNetworkInterface then
        // changes nothing.
        if (!f.exists() || f.isDirectory()) {
            return true;
        }

        boolean foundEntry = false;
        try (BufferedReader br = new BufferedReader(new FileReader(f))) {
            String line = br.readLine();
            // The loop stops at the first line containing the begin tag. A read error returns
            // whatever was found up to that point.
            while (line != null && !foundEntry) {
                if (line.contains(beginTag)) {
                    foundEntry = true;
                }
                line = br.readLine();
            }
        } catch (Exception e) {
            log.error(e.getMessage());
        }

        return foundEntry;
    }


    /**
     * The block ends with a blank line so it stays separated from the line it is inserted before.
     */
    private String usbEthConfiguration() {
        //Add the interface configuration entries
        return beginTag + "\n" +
                "auto usb_remote0\n" +
                "allow-hotplug usb_remote0\n" +
                "iface usb_remote0 inet dhcp\n" +
                endTag + "\n\n";
    }

    /**
     * Restart network services.
     */
    public void restartNetworkServices() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String cmd = "/etc/init.d/networking restart";
                try {
                    Process process = Runtime.getRuntime().exec(cmd);
                    // Reads the command's combined output until the stream closes. The exit code
                    // is never checked; only the output is logged.
                    Scanner s = new Scanner(process.getInputStream());
                    StringBuilder text = new StringBuilder();
                    while (s.hasNextLine()) {
                        text.append(s.nextLine());
                        text.append("\n");
                    }
                    s.close();
                    log.info("Restart network service:\n" + text);
                } catch (IOException e) {
                    log.error("Unable to execute command " + cmd);
                }
            }
        }).start();

    }



    private void fixUsbEthAdaptorConfiguration() {
        final File f = new File(interface_filename);
        StringBuilder stringBuilder = new StringBuilder();

        if (!f.exists() || f.isDirectory()) {
            return;
        }

        log.info("Adding usb/ethernet configuration");

        try (BufferedReader br = new BufferedReader(new FileReader(f))) {
            String line;
            String lineSeparator = System.lineSeparator();

            while ((line = br.readLine()) != null) {
                // The block goes before every line containing this comment. With no such line, the
                // file is written back unchanged.
                if (line.contains("# The primary network interface")) {
                    stringBuilder.append(usbEthConfiguration());
                }
                stringBuilder.append(line).append(lineSeparator);
            }
        } catch (Exception e) {
            log.error(e.getMessage());
        }

        // false truncates the file, so the rebuilt contents replace it entirely.
        try (FileWriter fw = new FileWriter(f, false)) {
            try (BufferedWriter bw = new BufferedWriter(fw)) {
                bw.append(stringBuilder);
            }
        } catch (IOException e) {
            log.error(e.getMessage());
        }
    }


    private static void showCloseableDialog(String message, String title) {
        // The dialog is built and shown on its own thread, so the installer thread does not wait
        // for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                OptionsMessageDialogBuilder optionsMessageDialogBuilder = new OptionsMessageDialogBuilder()
                        .setTextMessage(message)
                        .setTitle(title)
                        .setOption1Text(bundle.getString("ok.button"))
                        .setOption1Listener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent actionEvent) {
                                if (infoDialogBeingShown != null) {
                                    // Clearing the static reference after dispose lets the next
                                    // call store its own dialog there.
                                    infoDialogBeingShown.dispose();
                                    infoDialogBeingShown = null;
                                }
                            }
                        });
                infoDialogBeingShown =  optionsMessageDialogBuilder.build();
                infoDialogBeingShown.setVisible(true);
            }
        }).start();
    }


    /**
     * Has drivers previously installed boolean.
     *
     * @return the boolean
     */
    public boolean hasDriversPreviouslyInstalled() {
        return telemetryInstaller.hasDriversPreviouslyInstalled();
    }

    /**
     * Fix network interface.
     */
    public void fixNetworkInterface() {
        // The file is rewritten and networking restarted only when the begin tag is absent. The
        // restart runs in the background, so this method returns before the network is back up.
        if(!isUsbEthAdaptorConfigurationAvailable()) {
            fixUsbEthAdaptorConfiguration();
            restartNetworkServices();
        }
    }

}
