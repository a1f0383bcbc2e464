/*
 * Drives the remote control installation tab through one full cycle: install, password, enable and
 * disable, log export to the USB stick and upload, and uninstall. Each step clicks a button on the
 * Swing panel and then polls for its effect: files in /tmp, the OS command log, the VNC_STATE
 * file, the zip on the stick, or the daemon's call log. Log lengths saved before a click limit
 * each check to what that click caused. The view is opened and closed on the event thread, and
 * PolyScope is stopped in the finally block.
 */
package com.ur.urcap.host;

import static org.junit.Assert.assertTrue;

import com.dorsatix.testing.StandIn;
import com.dorsatix.ui.urcap.gui.impl.VncDaemonInstallationNodeService;
import com.dorsatix.ui.urcap.gui.impl.myURInstallationNodeService;
import com.ur.urcap.api.contribution.DaemonService;
import com.ur.urcap.api.contribution.InstallationNodeContribution;
import com.ur.urcap.api.contribution.installation.swing.SwingInstallationNodeService;

import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The Remote Control tab (job 11) and its log export (8). */
public class RemoteControlTabTest {

    /**
     * The test reads the "running" flag in this JSON file to see whether x11vnc is on.
     */
    private static final File VNC_STATE = new File(StandIn.RUN_DIR, "os/vnc.json");

    @Test
    public void installPasswordEnableDisableCopyLogAndUninstall() throws Exception {
        // A fresh robot makes the tab open on its install box.
        Screens.freshRobot();
        PolyScope polyScope = new PolyScope(StandIn.ROOT);
        polyScope.start();
        // PolyScope creates every installation node at its start: UR Connect's tells the robot's serial number
        polyScope.installationNode(Screens.service(polyScope, SwingInstallationNodeService.class, myURInstallationNodeService.class), new JPanel());
        // The daemon is started here because the upload step later needs its port 40472.
        polyScope.services(DaemonService.class).get(0).getDaemon().start();
        final JPanel panel = new JPanel();
        final InstallationNodeContribution tab = polyScope.installationNode(
                Screens.service(polyScope, SwingInstallationNodeService.class, VncDaemonInstallationNodeService.class), panel);
        // invokeAndWait builds the view on the event thread before the test starts polling it.
        SwingUtilities.invokeAndWait(tab::openView);
        try {
            // Which box is showing is read from whether the parent of the Install button is
            // visible.
            Screens.waitFor("the install box", () -> Screens.find(panel, AbstractButton.class, "Install").getParent().isVisible());
            Screens.click(panel, "Install");
            Screens.waitFor("the password box", () -> !Screens.find(panel, AbstractButton.class, "Install").getParent().isVisible()
                    && Screens.find(panel, JPasswordField.class, null).getParent().isVisible());
            assertTrue(new File(Screens.TMP, "VNC_installed").exists());
            // Checks the script together with its arguments: the folder, progress file, log,
            // indicator file, generation and action.
            assertTrue(Screens.osCommands().contains("handle_vnc.py /tmp/ VncProgress.txt vnc_installation.log VNC_installed g5 install_vnc"));

            Screens.find(panel, JPasswordField.class, null).setText("robot1");
            // Only the part of the log after this length is searched, so an earlier disable_vnc
            // cannot satisfy the wait.
            final int saved = Screens.osCommands().length();
            Screens.click(panel, "Save");
            // the saved password opens the enable panel, which first applies the stored choice: disabled
            Screens.waitFor("x11vnc disabled", () -> Screens.osCommands().substring(saved).contains("disable_vnc"));
            Screens.waitFor("the Enable button", () -> Screens.find(panel, AbstractButton.class, "Enable").isEnabled());
            Screens.click(panel, "Enable");
            // read() returns "" while the file is missing, so the wait keeps polling until the
            // file shows running true.
            Screens.waitFor("x11vnc running", () -> Screens.read(VNC_STATE).contains("\"running\": true"));
            Screens.waitFor("the Disable button", () -> Screens.find(panel, AbstractButton.class, "Disable").isEnabled());
            Screens.click(panel, "Disable");
            Screens.waitFor("x11vnc stopped", () -> Screens.read(VNC_STATE).contains("\"running\": false"));

            Screens.waitFor("the Export logs button (USB stick)", () -> Screens.find(panel, AbstractButton.class, "Export logs").isEnabled());
            Screens.click(panel, "Export logs");
            Screens.answer("Export logs", "Copy to USB");
            // usbZip gives "" until the zip can be opened, so this passes only once the zip holds
            // exactly the one VNC log entry.
            Screens.waitFor("the VNC log zipped on the stick", () -> Screens.usbZip("myurcap_logs_").equals("[vnc_installation.txt]"));
            // Send to myUR is offered with internet access only: here the test enables it as internet would
            final int uploaded = Screens.daemonCalls().length();
            Screens.waitFor("the daemon", () -> Screens.listening(40472));
            Screens.click(panel, "Export logs");
            // The test enables the button itself so the upload path runs here.
            Screens.find(Screens.dialog("Export logs").getContentPane(), AbstractButton.class, "Send to myUR").setEnabled(true);
            Screens.answer("Export logs", "Send to myUR");
            Screens.waitFor("the upload", () -> Screens.daemonCallsSince(uploaded, "upload_urcap_logs").contains("\"result\": true"));
            // The upload must carry the robot's serial number in its query.
            assertTrue(Screens.daemonCallsSince(uploaded, "upload_urcap_logs").contains("upload-urcap-logs?serialNumber=" + PolyScope.SERIAL_NUMBER));

            Screens.click(panel, "Uninstall");
            Screens.waitFor("the install box again", () -> Screens.find(panel, AbstractButton.class, "Install").getParent().isVisible());
            assertTrue(!new File(Screens.TMP, "VNC_installed").exists());
        } finally {
            // The view is closed before stop().
            SwingUtilities.invokeAndWait(tab::closeView);
            polyScope.stop();
        }
    }
}
