/*
 * Tests the installation tab of myURInstallationNodeService: the install progress and restart
 * prompt, PIN pairing and disconnect, the service file export, and the update check. Each test
 * sets the robot's state first, then openTab() starts PolyScope, builds the node into the shared
 * panel and opens its view on the event thread. closeTab() runs after every test: it closes the
 * view only if a tab was created, and then stops PolyScope. Checks poll the panel and the logs and
 * files read through Screens, and log lengths saved before an action restrict them to the calls
 * that came after it.
 */
package com.ur.urcap.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorsatix.testing.StandIn;
import com.dorsatix.ui.urcap.components.pincode.PincodeControl;
import com.dorsatix.ui.urcap.gui.impl.Directories;
import com.dorsatix.ui.urcap.gui.impl.InfoStore;
import com.dorsatix.ui.urcap.gui.impl.myURInstallationNodeService;
import com.dorsatix.ui.urcap.gui.telemetry.PairingDevicesPanel;
import com.ur.urcap.api.contribution.InstallationNodeContribution;
import com.ur.urcap.api.contribution.installation.swing.SwingInstallationNodeService;

import java.io.File;
import java.util.zip.ZipFile;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/** The UR Connect tab: Install (job 2), pairing (3), export of the service file (8), the update check (9). */
public class UrConnectTabTest {

    private final PolyScope polyScope = new PolyScope(StandIn.ROOT);
    private final JPanel panel = new JPanel();
    /**
     * This stays null when a test fails before openTab(), and closeTab() then skips closeView.
     */
    private InstallationNodeContribution tab;

    @After
    public void closeTab() throws Exception {
        if (tab != null) {
            SwingUtilities.invokeAndWait(tab::closeView);
        }
        polyScope.stop();
    }

    private void openTab() throws Exception {
        polyScope.start();
        tab = polyScope.installationNode(Screens.service(polyScope, SwingInstallationNodeService.class, myURInstallationNodeService.class), panel);
        // invokeAndWait makes the view exist before any wait looks into the panel.
        SwingUtilities.invokeAndWait(tab::openView);
    }

    @Test
    public void installRunsTheInstallScriptShowsItsProgressAndAsksForARestart() throws Exception {
        Screens.freshRobot();
        openTab();
        Screens.waitFor("the Install button", () -> Screens.find(panel, AbstractButton.class, "Install").getParent().isVisible());
        // the script's progress file (status, fraction), as install_telemetry.py writes it while it runs
        Screens.writeProgress("Installing watchdog 0.10.7\n0.64\n");
        Screens.waitFor("the progress", () -> Screens.find(panel, JProgressBar.class, null).getValue() == 64);

        Screens.click(panel, "Install");
        Screens.waitFor("the restart message", () -> Screens.find(panel, JLabel.class, "Restart PolyScope").getParent().isVisible());
        String indicator = Screens.read(new File(Screens.TMP, "telemetry_installed_v4"));
        // The indicator file must record both the PolyScope and the URCap versions.
        assertTrue(indicator, indicator.contains("Software-Version=5.11.0") && indicator.contains("URCap-Version=1.0.0"));
        // Checks the script with every argument: action, folder, progress file, log, indicator,
        // reboot flag file, generation and version.
        assertTrue(Screens.osCommands().contains("install_telemetry.py INSTALL /tmp/ TelemetryProgress.txt myUR_installation.log telemetry_installed_v4 /tmp/reboot_required g5 5.11.0"));
        // then the remote control prerequisites
        Screens.waitFor("VNC installed", () -> new File(Screens.TMP, "VNC_installed").exists());
    }

    @Test
    public void thePinOnTheKeypadPairsTheRobotUntilDisconnected() throws Exception {
        Screens.installed();
        openTab(); // starts the daemon, which accepts StandIn.DAEMON_PIN only (its default)
        Screens.waitFor("the daemon", () -> Screens.listening(40472));
        Screens.waitFor("the PIN pad", () -> "Pair with myUR".equals(card()));
        // 654321 is not the daemon's PIN, so the Incorrect PIN card must show.
        enterPin("654321");
        Screens.waitFor("the incorrect PIN card", () -> "Incorrect PIN code".equals(card()));

        Screens.click(panel, "Try again");
        Screens.waitFor("the PIN pad again", () -> "Pair with myUR".equals(card()));
        // With (?s) the pattern spans lines, requiring the three pairing calls in this order
        // somewhere after this offset.
        final int since = Screens.daemonCalls().length();
        enterPin(StandIn.DAEMON_PIN);
        Screens.waitFor("the connected card", () -> "Connected".equals(card()));
        // The accepted PIN must be kept in InfoStore.
        assertEquals(StandIn.DAEMON_PIN, InfoStore.getInstance().findPinCode());
        Screens.waitFor("the daemon's pairing calls in order", () -> Screens.daemonCalls().substring(since)
                .matches("(?s).*get_connection_string.*connect_device_client.*init_listeners.*"));

        final int connected = Screens.daemonCalls().length();
        Screens.click(panel, "Disconnect");
        Screens.waitFor("the PIN pad after disconnecting", () -> "Pair with myUR".equals(card()));
        Screens.waitFor("the daemon told", () -> !Screens.daemonCallsSince(connected, "disconnect_device_client").isEmpty());
    }

    /** The title of the pairing card that shows. */
    private String card() {
        PairingDevicesPanel pairing = Screens.find(panel, PairingDevicesPanel.class, null);
        // The title is the text of the pairing panel's first child label; this returns null before
        // the panel exists, so waits keep polling.
        return pairing == null ? null : ((JLabel) pairing.getComponent(0)).getText();
    }

    private void enterPin(String pin) {
        PincodeControl keypad = Screens.find(panel, PincodeControl.class, null);
        // Each digit is clicked as the first keypad button whose text contains it.
        for (char digit : pin.toCharArray()) {
            Screens.click(keypad, String.valueOf(digit));
        }
    }

    @Test
    public void serviceFileGoesToTheUsbStickOrUpToMyUR() throws Exception {
        Screens.installed();
        openTab(); // starts the daemon: the telemetry is installed
        Screens.waitFor("the daemon", () -> Screens.listening(40472));
        Screens.waitFor("the export button enabled (USB stick)", () -> Screens.find(panel, AbstractButton.class, "Export service file").isEnabled());

        Screens.click(panel, "Export service file");
        Screens.answer("Export service file", "Copy to USB");
        // The zip's name starts with ur_service_ followed by the serial number.
        Screens.waitFor("the service file on the stick", () -> !Screens.usbZip("ur_service_" + PolyScope.SERIAL_NUMBER).isEmpty());

        // Send to myUR is offered with internet access only (here the test enables it as internet would), to a paired robot
        Screens.waitFor("the export button enabled again", () -> Screens.find(panel, AbstractButton.class, "Export service file").isEnabled());
        Screens.click(panel, "Export service file");
        // The test enables Send itself so the upload path runs here.
        Screens.find(Screens.dialog("Export service file").getContentPane(), AbstractButton.class, "Send to myUR").setEnabled(true);
        final int since = Screens.daemonCalls().length();
        Screens.answer("Export service file", "Send to myUR");
        Screens.waitFor("the upload asked", () -> !Screens.daemonCallsSince(since, "upload_service_file").isEmpty());
        // The daemon's reply appears as a label in the same dialog; this test never pairs, so the
        // reply says the robot is not paired.
        Screens.waitFor("the daemon's answer shown", () -> Screens.find(Screens.dialog("Export service file").getContentPane(), JLabel.class, "robot is not paired") != null);
        Screens.answer("Export service file", "OK");
    }

    @Test
    public void checkForUpdatesOffersTheFleetsNewerVersionAndDownloadsIt() throws Exception {
        Screens.freshRobot();
        openTab();
        // A fleet with no release makes the check answer that no update is available.
        try (StandIn fleet = StandIn.fleet()) {
            Screens.click(panel, "Check for updates");
            Screens.answer("No update available", "OK");
        }
        // freshRobot emptied this folder, so exists() reflects only what this test downloads.
        File jar = new File(Directories.urcapDir(), "update-myur-urcap-9.9.9.jar");
        try (StandIn fleet = StandIn.fleet("--release", "9.9.9")) {
            Screens.click(panel, "Check for updates");
            // The offer dialog stays open after this fleet closes, and the next step answers it.
            Screens.dialog("myUR update available");
        }
        try (StandIn fleet = StandIn.fleet()) { // the release withdrawn meanwhile: its download answers 404
            Screens.answer("myUR update available", "Download and install");
            Screens.answer("Error", "OK");
            // A failed download must leave no jar behind.
            assertFalse(jar.exists());
        }
        try (StandIn fleet = StandIn.fleet("--release", "9.9.9")) {
            Screens.click(panel, "Check for updates");
            Screens.answer("myUR update available", "Download and install");
            Screens.waitFor("the downloaded URCap", jar::exists);
            Screens.answer("Success", "OK");
            try (ZipFile zip = new ZipFile(jar)) {
                // The downloaded jar must hold exactly one entry.
                assertEquals(1, zip.size());
            }
        }
    }

}
