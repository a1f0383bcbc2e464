package com.dorsatix.ui.urcap.gui.installers;

public class InstallationFactory {
    private static TelemetryInstaller telemetryInstaller = new TelemetryInstaller();
    private static VncInstaller vncInstaller = new VncInstaller();

    public static TelemetryInstaller getTelemetryInstaller() {
        return telemetryInstaller;
    }

    public static VncInstaller getVncInstaller() {
        return vncInstaller;
    }

    public static void setRobotGeneration(String generation)
    {
        telemetryInstaller.setRobotGeneration(generation);
        vncInstaller.setRobotGeneration(generation);
    }
}
