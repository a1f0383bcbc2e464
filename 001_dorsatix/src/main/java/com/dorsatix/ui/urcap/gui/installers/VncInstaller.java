package com.dorsatix.ui.urcap.gui.installers;

import com.dorsatix.ui.urcap.gui.impl.Directories;

import java.io.File;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VncInstaller extends InstallationHelper {
    private final String vncProgressFile = "VncProgress.txt";
    private final String vncHasBeenInstalledIndicator = "VNC_installed";
    private final String vncLogfile = "vnc_installation.log";
    private final String vncInstallFolder;
    private final String installScriptFileName = "handle_vnc.py";
    private static final Logger LOGGER = LoggerFactory.getLogger(VncInstaller.class.getName());

    public VncInstaller() {
        boolean isOnURSimVM = Directories.isOnURSimVM();
        vncInstallFolder = (isRealRobot() || isOnURSimVM) ? "/data/VNC-UR/" : "/tmp/";
    }

    public String getVncLogFilePath() {
        return vncInstallFolder + vncLogfile;
    }

    /**
     * Checks if VNC is installed.
     *
     * @return <i>true</i> if VNC is installed, <i>false</i> otherwise
     */
    public boolean isVncInstalled() {
        File f = new File(vncInstallFolder + vncHasBeenInstalledIndicator);
        return f.exists() && !f.isDirectory() && runCmdAndCheckStatus("which x11vnc")
                && runCmdAndCheckStatus("which python3");
    }

    public boolean isx11vncRunning() {
        return runCmdAndCheckStatus("pgrep x11vnc");
    }

    public boolean hasClientConnectedToVncServer() {
        String cmd = "x11vnc -query client_count -display :0";
        boolean result = false;
        String text, CLIENT_COUNT_STRING = "client_count:1";
        try {
            Process process = Runtime.getRuntime().exec(cmd);
            Scanner s = new Scanner(process.getInputStream());
            StringBuilder textOnly = new StringBuilder();
            while (s.hasNextLine()) {
                textOnly.append(s.nextLine());
                textOnly.append("\n");
            }
            s.close();
            text = textOnly.toString();
            LOGGER.debug("CMD : " + cmd + " \nOUTPUT: " + text);
            if (text.contains(CLIENT_COUNT_STRING))
                result = true;
        } catch (Exception e) {
            LOGGER.error("Unable to execute command " + cmd);
        }
        return result;
    }

    /**
     * Executes Python target handle_vnc.py install_vnc command.
     *
     * @return a boolean that is the result of the installation attempt
     */
    public boolean installVnc() {
        execute(getScriptFilePath(installScriptFileName),
                vncInstallFolder,
                vncProgressFile,
                vncLogfile,
                vncHasBeenInstalledIndicator,
                generation,
                "install_vnc");


        return isVncInstalled();
    }

    /**
     * Executes Python target handle_vnc.py uninstall_vnc command.
     *
     * @return a boolean that is the result of the uninstallation attempt
     */
    public boolean uninstallVnc() {
        execute(getScriptFilePath(installScriptFileName),
                vncInstallFolder,
                vncProgressFile,
                vncLogfile,
                vncHasBeenInstalledIndicator,
                generation,
                "uninstall_vnc");

        return !isVncInstalled();
    }

    /**
     * Executes Python target handle_vnc.py enable_vnc command.
     *
     * @return true if successful;  false otherwise.
     */
    public boolean enableVnc() {
        return execute(getScriptFilePath(installScriptFileName),
                vncInstallFolder,
                vncProgressFile,
                vncLogfile,
                vncHasBeenInstalledIndicator,
                generation,
                "enable_vnc") == 0;
    }

    /**
     * Executes Python target handle_vnc.py disable_vnc command.
     *
     * @return true if successful;  false otherwise.
     */
    public boolean disableVnc() {
        return execute(getScriptFilePath(installScriptFileName),
                vncInstallFolder,
                vncProgressFile,
                vncLogfile,
                vncHasBeenInstalledIndicator,
                generation,
                "disable_vnc") == 0;
    }

    public JobState getVncJobState() {
        return getJobState(vncInstallFolder, vncProgressFile);
    }

    /**
     * Installs the prerequisites for remote access into the robot.
     * Checks whether VNC is installed and if it is not,
     * installs VNC as a prerequisite.
     **/
    public void installPrerequisitesForRemoteAccess() {
        if (!isVncInstalled()) {
            LOGGER.info("VNC INSTALLER : Installing VNC prerequisites ...");
            boolean vncInstallationSuccessful = installVnc();

            if (!vncInstallationSuccessful) {
                LOGGER.error("VNC INSTALLER : Unable to install VNC prerequisites");
            } else {
                LOGGER.info("VNC INSTALLER : VNC prerequisites installed successfully");
            }
        } else {
            LOGGER.info("VNC INSTALLER : Remote Access prerequisites already installed, checking for additional requirements...");
        }
    }
}
