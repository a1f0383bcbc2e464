package com.dorsatix.ui.urcap.gui.installers;

/**
 * The type Installation factory.
 */
public class InstallationFactory {

    /**
     * Field order matters: USBEthernetDriverInstaller reads getTelemetryInstaller() while it is
     * built, so this field must be set before the installers below it, or they get null.
     */
    private static TelemetryInstaller telemetryInstaller = new TelemetryInstaller();
    private static VncInstaller vncInstaller = new VncInstaller();
    private static USBEthernetDriverInstaller usbEthernetDriverInstaller = new USBEthernetDriverInstaller();

    /**
     * Gets telemetry installer.
     *
     * @return the telemetry installer
     */
    public static TelemetryInstaller getTelemetryInstaller() {
        return telemetryInstaller;
    }

    /**
     * Gets vnc installer.
     *
     * @return the vnc installer
     */
    public static VncInstaller getVncInstaller() {
        return vncInstaller;
    }

    /**
     * Gets usb ethernet driver installer.
     *
     * @return the usb ethernet driver installer
     */
    public static USBEthernetDriverInstaller getUsbEthernetDriverInstaller() {
        return usbEthernetDriverInstaller;
    }

    /**
     * Sets robot generation.
     *
     * @param robotGeneration the robot generation
     */
    public static void setRobotGeneration(String robotGeneration) {
        // Only the telemetry and VNC installers receive the generation.
        telemetryInstaller.setRobotGeneration(robotGeneration);
        vncInstaller.setRobotGeneration(robotGeneration);
    }
}
