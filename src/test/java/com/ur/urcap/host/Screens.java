package com.ur.urcap.host;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorsatix.testing.StandIn;
import com.dorsatix.ui.urcap.gui.impl.Directories;
import com.dorsatix.ui.urcap.gui.impl.myURInstallationNodeService;
import com.dorsatix.ui.urcap.gui.installers.InstallationFactory;
import com.ur.urcap.api.contribution.installation.swing.SwingInstallationNodeService;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The robot's state a screen starts from, and what a person does on the screens: find a button or field,
 * click it, answer a dialog, wait for the result.
 */
public final class Screens {

    /** myUR's folder in simulator mode (TelemetryInstaller, VncInstaller), and the files it keeps there. */
    static final File TMP = new File("/tmp");
    /**
     * The files freshRobot deletes; a file myUR keeps in /tmp that is missing here survives from
     * test to test.
     */
    private static final String[] MYUR_FILES = {"telemetry_installed_v4", "TelemetryProgress.txt", "myUR_installation.log",
            "VNC_installed", "VncProgress.txt", "vnc_installation.log", "myur.config", "reboot_required"};

    private Screens() {
    }

    /** A robot without myUR: none of its files, an empty USB stick, PolyScope's empty ~/.urcaps, no restart pending. */
    static void freshRobot() throws IOException {
        for (String name : MYUR_FILES) {
            Files.deleteIfExists(new File(TMP, name).toPath());
        }
        // mkdirs first because listFiles gives null for a missing folder; Files.delete fails on a
        // subfolder that is not empty.
        for (File folder : new File[]{new File(Directories.USBDISK), Directories.urcapDir()}) {
            folder.mkdirs();
            for (File file : folder.listFiles()) {
                Files.delete(file.toPath());
            }
        }
        // Cleared on the installer too, besides deleting reboot_required above.
        InstallationFactory.getTelemetryInstaller().setRestartRequired(false);
    }

    /**
     * A robot without myUR on which PolyScope started the bundle and created the UR Connect node, as it does at its
     * start: the bundle tells the settings its version and daemon folder, the node the robot's PolyScope version,
     * generation and serial number (from PolyScope's SystemAPI).
     */
    public static void urConnectNodeCreated() throws Exception {
        // PolyScope is stopped again once the node is created; callers start their own.
        freshRobot();
        PolyScope polyScope = new PolyScope(StandIn.ROOT);
        try {
            polyScope.start();
            polyScope.installationNode(service(polyScope, SwingInstallationNodeService.class, myURInstallationNodeService.class), new JPanel());
        } finally {
            polyScope.stop();
        }
    }

    /** myUR installed (telemetry and remote control) by its install scripts, as after Install and a restart. */
    public static void installed() throws Exception {
        urConnectNodeCreated();
        // The installs run directly, not through the tab; a false result fails the test.
        assertTrue(InstallationFactory.getTelemetryInstaller().installTelemetry());
        assertTrue(InstallationFactory.getVncInstaller().installVnc());
    }

    static <T> T service(PolyScope polyScope, Class<?> kind, Class<T> type) {
        for (Object service : polyScope.services(kind)) {
            if (type.isInstance(service)) {
                return type.cast(service);
            }
        }
        throw new AssertionError(type.getSimpleName() + " is not registered");
    }

    /** The first component of the type whose text contains the given text (any text when null). */
    static <T extends Component> T find(Container in, Class<T> type, String text) {
        // Depth first in component order; the first match wins, a matching container before its
        // children.
        for (Component component : in.getComponents()) {
            // A component without text reads as "null" here, so the text "null" matches it.
            if (type.isInstance(component) && (text == null || String.valueOf(textOf(component)).contains(text))) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = find((Container) component, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String textOf(Component component) {
        try {
            // Any component with a public getText counts; all others have no text.
            return (String) component.getClass().getMethod("getText").invoke(component);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** Clicks the button as a person does: later, on the event thread (a click may open a modal dialog). */
    static void click(final Container in, final String text) {
        waitFor("a button " + text, () -> find(in, AbstractButton.class, text) != null);
        // The button is looked up now and clicked later, so a modal dialog opened by the click
        // does not block the test thread.
        SwingUtilities.invokeLater(find(in, AbstractButton.class, text)::doClick);
    }

    /** Presses and releases the mouse on a component whose listener reacts to the mouse itself. */
    static void press(final Component component, final int id) {
        // One click at (1,1), no modifiers; id says press, release or click.
        SwingUtilities.invokeLater(() -> component.dispatchEvent(new MouseEvent(component, id, System.currentTimeMillis(), 0, 1, 1, 1, false)));
    }

    /** The dialog with the given title, once it shows. */
    static JDialog dialog(final String title) {
        final List<JDialog> found = new ArrayList<JDialog>();
        // The list carries the dialog out of the lambda: the first showing JDialog with exactly
        // this title.
        waitFor("a dialog " + title, () -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
                    found.add((JDialog) window);
                    return true;
                }
            }
            return false;
        });
        return found.get(0);
    }

    /** Answers the dialog with the given title by the given button. */
    static void answer(String title, String button) {
        // Waits for the dialog first, then for the button in its content pane.
        click(dialog(title).getContentPane(), button);
    }

    /** Turns the simulated robot's NTP on or off, as its timedatectl (stubs/bin, first on PATH) does. */
    public static void setNtp(boolean on) throws Exception {
        // Blocks until the command ends, so the setting holds when this returns.
        new ProcessBuilder("timedatectl", "set-ntp", String.valueOf(on)).start().waitFor();
    }

    /**
     * Polls every 50 ms for up to 20 s; a condition already true returns at once, an interrupt
     * fails the test.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("waited in vain for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Writes myUR's install progress file as the install scripts do: a status line and a fraction line. */
    static void writeProgress(String text) throws IOException {
        Files.write(new File(TMP, "TelemetryProgress.txt").toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The entries of the zip file on the USB stick whose name starts so, once it is complete ("" before). */
    static String usbZip(String prefix) {
        // A zip still being written fails to open and gives "", so a wait on it keeps polling.
        for (File file : new File(Directories.USBDISK).listFiles()) {
            if (file.getName().startsWith(prefix)) {
                try (ZipFile zip = new ZipFile(file)) {
                    // The entry names as a list, e.g. [vnc_installation.txt].
                    return Collections.list(zip.entries()).toString();
                } catch (IOException e) {
                    return "";
                }
            }
        }
        return "";
    }

    public static boolean listening(int port) {
        // A connection that succeeds means something listens; the socket is closed at once.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The daemon stand-in's calls of the method since the given moment (a length of daemonCalls()). */
    static String daemonCallsSince(int since, String method) {
        StringBuilder calls = new StringBuilder();
        // since is an earlier length of daemonCalls(); the log only grows, so the rest is what
        // came after.
        for (String line : daemonCalls().substring(since).split("\n")) {
            if (line.contains("\"method\": \"" + method + "\"")) {
                calls.append(line).append('\n');
            }
        }
        return calls.toString();
    }

    static String read(File file) {
        try {
            // A missing file and a read failure both give "", so waits keep polling.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            return "";
        }
    }

    /** What the robot's OS commands and install scripts were asked so far (stubs/bin). */
    static String osCommands() {
        return read(new File(StandIn.RUN_DIR, "os-commands.log"));
    }

    /** What the myUR daemon stand-in was asked so far. */
    static String daemonCalls() {
        return read(new File(StandIn.RUN_DIR, "daemon/calls.jsonl"));
    }
}
