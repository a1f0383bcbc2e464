/*
 * Exercises the diagnostics panel's network checks, time zone and clock pages, and USB Ethernet
 * driver install through Screens helpers that click buttons, answer dialogs and read the OS
 * command log. Tests compare the part of osCommands written since they began, or files under the
 * run folder, with what the panel should have triggered, and restore the NTP setting or default
 * time zone they changed.
 */
package com.ur.urcap.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorsatix.testing.StandIn;
import com.dorsatix.ui.urcap.gui.telemetry.DiagnosticsPanel;
import com.dorsatix.ui.urcap.gui.telemetry.NetworkCheckHelper;
import com.dorsatix.ui.urcap.gui.telemetry.SetTimePanel;
import com.dorsatix.ui.urcap.gui.telemetry.TimeZonePanel;

import java.awt.event.MouseEvent;
import java.io.File;
import java.util.TimeZone;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The diagnostics (job 7): network checks, time zone and NTP, the clock, the USB Ethernet driver; on the robot's OS stand-ins. */
public class DiagnosticsPanelTest {

    /**
     * One panel instance is shared by all three tests, so each test first moves to its own page.
     */
    private final DiagnosticsPanel diagnostics = DiagnosticsPanel.getInstance();

    @Test
    public void networkChecksReportWhatTheRobotsStateGives() throws Exception {
        Screens.installed();
        boolean ntp = NetworkCheckHelper.isNTPEnabled();
        try {
            Screens.click(diagnostics, "Network");
            // Runs the checks once with NTP off and once on; only the time zone result follows the
            // setting.
            for (boolean on : new boolean[] {false, true}) {
                Screens.setNtp(on);
                // Commands are read from this offset on, so earlier rounds and tests do not count.
                final int since = Screens.osCommands().length();
                Screens.click(diagnostics, "Run");
                // Waits until the list has more than one entry and lsusb shows in this round's
                // commands.
                Screens.waitFor("the time zone check", () -> Screens.find(diagnostics, JList.class, null).getModel().getSize() > 1
                        && Screens.osCommands().substring(since).contains("lsusb"));
                ListModel<?> results = Screens.find(diagnostics, JList.class, null).getModel();
                assertEquals("Installation prerequisites -succeeded", results.getElementAt(0)); // dpkg -S, pip2 show
                assertEquals("Time zone -" + (on ? "succeeded" : "failed"), results.getElementAt(1));
            }
        } finally {
            Screens.setNtp(ntp);
        }
    }

    @Test
    public void timeZoneIsAppliedWithNtpAndTheClockAsksBeforeItReboots() throws Exception {
        TimeZone before = TimeZone.getDefault();
        try {
            final int since = Screens.osCommands().length();
            Screens.click(diagnostics, "Time");
            Screens.waitFor("the time zone panel", () -> Screens.find(diagnostics, TimeZonePanel.class, null) != null);
            final JComboBox<?> geography = Screens.find(diagnostics, JComboBox.class, null);
            // The region box is taken as the second child of the geography box's parent, so this
            // depends on that layout.
            final JComboBox<?> region = (JComboBox<?>) geography.getParent().getComponent(1);
            SwingUtilities.invokeAndWait(() -> {
                geography.setSelectedItem("Europe"); // a change even where the robot is in Asia/Tokyo already
                geography.setSelectedItem("Asia");
                region.setSelectedItem("Tokyo");
            });
            Screens.click(diagnostics, "Apply");
            // Apply changes the JVM default time zone, checked by id, and writes the zone to the
            // file named by myur.timezone.file.
            Screens.waitFor("the time zone applied", () -> TimeZone.getDefault().getID().equals("Asia/Tokyo"));
            assertEquals("Asia/Tokyo", Screens.read(new File(System.getProperty("myur.timezone.file"))));
            Screens.waitFor("NTP enabled", () -> Screens.osCommands().substring(since).contains("timedatectl set-ntp true"));
            assertTrue(Screens.osCommands().substring(since).contains("dpkg-reconfigure -f noninteractive tzdata"));

            // the clock: one hour on, then the reboot question (Reboot sets it and ends PolyScope: Cancel here)
            Screens.click(diagnostics, "Next");
            Screens.waitFor("the clock panel", () -> Screens.find(diagnostics, SetTimePanel.class, null) != null);
            final SetTimePanel clock = Screens.find(diagnostics, SetTimePanel.class, null);
            AbstractButton hourPlus = Screens.find(clock, AbstractButton.class, "+");
            // Sends the press and release mouse events that step the hour up by one.
            Screens.press(hourPlus, MouseEvent.MOUSE_PRESSED);
            Screens.press(hourPlus, MouseEvent.MOUSE_RELEASED);
            Screens.waitFor("Save and reboot enabled", () -> Screens.find(diagnostics, AbstractButton.class, "Save and reboot").isEnabled());
            Screens.click(diagnostics, "Save and reboot");
            Screens.answer("Reboot required", "Cancel");
            // Cancel drops the offset, so the hour field shows the current hour again, as two
            // digits from %tH.
            final String hour = String.format("%tH", System.currentTimeMillis());
            Screens.waitFor("the offset dropped", () -> Screens.find(clock, JTextField.class, null).getText().equals(hour));
            Screens.click(diagnostics, "Reset");
            Screens.click(diagnostics, "Back");
        } finally {
            // Restores the JVM default zone that Apply changed.
            TimeZone.setDefault(before);
        }
    }

    @Test
    public void usbEthernetDriverInstallsAndUninstalls() throws Exception {
        Screens.installed();
        File usb = new File(StandIn.RUN_DIR, "os/usb.json");
        // The indicator file in Screens.TMP holds the driver flag as a properties line.
        File indicator = new File(Screens.TMP, "telemetry_installed_v4");
        Screens.click(diagnostics, "USB Ethernet");
        Screens.click(diagnostics, "Install");
        Screens.answer("Install", "OK");
        // Install shows in usb.json, in the indicator file and in the adapter check.
        assertTrue(Screens.read(usb).contains("\"driver_installed\": true"));
        assertTrue(Screens.read(indicator).contains("usb.ethernet.driver.installed=true"));
        assertTrue(NetworkCheckHelper.isUSBAdapterDetected()); // ifconfig usb_remote0

        // the panel offers Uninstall when it is created with the driver installed: its button is there, hidden
        Screens.click(diagnostics, "Uninstall");
        Screens.answer("Uninstall", "OK");
        // Uninstall reverses all three.
        assertTrue(Screens.read(usb).contains("\"driver_installed\": false"));
        assertTrue(Screens.read(indicator).contains("usb.ethernet.driver.installed=false"));
        assertFalse(NetworkCheckHelper.isUSBAdapterDetected());
    }
}
