package com.dorsatix.ui.urcap.gui.impl;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

/*
    Directory helpers. The paths depend on whether the process runs on a robot,
    which is decided by the USER environment variable being kiosk or root.
 */
public class Directories {

    /**
     * A missing USER becomes "dummy", so isOnRobot() returns false instead of throwing.
     */
    private static final String USER = System.getenv("USER") == null ? "dummy" : System.getenv("USER");

    /**
     * Computed once at class load from programs(), so it must stay declared after USER. Otherwise
     * USER is still null and isOnRobot() throws.
     */
    public static final String USBDISK = programs() + File.separator + "usbdisk";

    public static File programs() {
        return (isOnRobot() ? new File("/programs") : new File(home(), "programs"));
    }

    public static File urcontrol() {
        final String configSettingsPath = System.getProperty("config.path");
        // Only an absolute config.path is used. A relative or missing one falls back to
        // ~/.urcontrol.
        return null != configSettingsPath && configSettingsPath.startsWith("/") ? new File(configSettingsPath) : new File(home(), ".urcontrol");
    }

    public static boolean isOnRobot() {
        return USER.equals("kiosk") || USER.equals("root");
    }

    /**
     * Returns the firmware directory in the home directory
     */
    public static File firmware() {
        return new File(home() + "/firmware");
    }

    /**
     * Returns the home directory of the user running the process
     */
    public static File home() {
        return new File(System.getProperty("user.home"));
    }

    /**
     * Returns the home directory for UR Caps
     */
    public static File urcapDir() {
        return new File(home() + "/.urcaps");
    }

    public static File myurconnectURCapDir() {
        return new File(home() + "/GUI/bundle/myurconnect");
    }

    public static boolean isOnURSimVM() {
        String hostname = null;
        try {
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
        }

        // If the host lookup fails, hostname stays null and this returns false.
        return "ursim".equals(hostname);
    }

    public static boolean isUSBAttached() {
        File f = new File(USBDISK);
        return f.exists() && f.isDirectory();
    }

}
