/*
 * Installs, removes, enables and disables VNC by running handle_vnc.py through the inherited
 * execute helper, and queries or reconfigures a running x11vnc server with shell commands. Every
 * script call shares one working folder, chosen in the constructor, which holds the progress file,
 * the log and the installed-indicator file. Install and uninstall report success by re-reading
 * isVncInstalled afterwards, while enable and disable report success only when the script's result
 * is 0.
 */
package com.dorsatix.ui.urcap.gui.installers;

import com.dorsatix.ui.urcap.gui.impl.Directories;

import java.io.File;
import java.util.Scanner;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class VncInstaller extends InstallationHelper {
    private static final String VNC_PROGRESS_FILE = "VncProgress.txt";
    private static final String VNC_HAS_BEEN_INSTALLED_INDICATOR = "VNC_installed";
    private static final String VNC_LOGFILE = "vnc_installation.log";
    private static final String INSTALL_SCRIPT_FILE_NAME = "handle_vnc.py";
    public static final String VNC_INSTALL_CHECK_CMD = "dpkg -S x11vnc libvncclient.so libvncserver.so";

    private final String vncInstallFolder;

    public VncInstaller(){
        boolean isOnURSimVM = Directories.isOnURSimVM();
        // A real robot or the URSim VM uses /data/VNC-UR/ and anything else uses /tmp/; both end
        // in a slash because file names are appended directly.
        vncInstallFolder = isRealRobot() || isOnURSimVM ? "/data/VNC-UR/": "/tmp/";
    }

    public String getVncLogFilePath() {
        return vncInstallFolder + VNC_LOGFILE;
    }

    /**
     * Checks if VNC is installed.
     *
     * @return <i>true</i> if VNC is installed, <i>false</i> otherwise
     */
    public boolean isVncInstalled() {
        File f = new File(vncInstallFolder + VNC_HAS_BEEN_INSTALLED_INDICATOR);
        // The indicator-file check comes first, so the dpkg and python3 commands run only when the
        // marker exists as a regular file; all four conditions must hold.
        return f.exists() && !f.isDirectory()
                && runCmdAndCheckStatus(VNC_INSTALL_CHECK_CMD) && runCmdAndCheckStatus("which python3");
    }

    public boolean isx11vncRunning() {
        return runCmdAndCheckStatus("pgrep x11vnc");
    }

    public boolean hasClientConnectedToVncServer() {
        String cmd = "x11vnc -query client_count -display :0";
        // The query output is searched for this text anywhere, so a reported count of 0 or 2
        // yields false.
        String CLIENT_COUNT_STRING = "client_count:1";
        return runCmdAndCheckForString(cmd, CLIENT_COUNT_STRING);
    }

    public boolean enableViewOnlyMode() {
        String cmd = "x11vnc -r viewonly";
        return runCmdAndCheckStatus(cmd);
    }

    public boolean disableViewOnlyMode() {
        String cmd = "x11vnc -r noviewonly";
        return runCmdAndCheckStatus(cmd);
    }

    public boolean isViewOnlyMode() {
        // Uses the same substring test as the client count, so viewonly:0 in the output gives
        // false.
        String cmd = "x11vnc -query viewonly -display :0";
        String VIEW_ONLY_STRING = "viewonly:1";
        return runCmdAndCheckForString(cmd, VIEW_ONLY_STRING);
    }

    /**
     * Collects the command's whole standard output as newline-joined lines before searching it;
     * the exit status is never read, and any exception while starting or reading the process is
     * logged and gives false.
     */
    private boolean runCmdAndCheckForString(String cmd, String checkString) {
        boolean result = false;
        try {
            Process process = Runtime.getRuntime().exec(cmd);
            Scanner s = new Scanner(process.getInputStream());
            StringBuilder text = new StringBuilder();
            while (s.hasNextLine()) {
                text.append(s.nextLine());
                text.append("\n");
            }
            s.close();
            log.debug("CMD : {} \nOUTPUT: {}", cmd, text);
            if (text.toString().contains(checkString)) {
                result = true;
            }
        } catch (Exception e) {
            log.error("Unable to execute command {}", cmd);
        }
        return result;
    }

    /**
     * Executes Python target handle_vnc.py install_vnc command.
     *
     * @return a boolean that is the result of the installation attempt
     */
    public boolean installVnc() {
        execute(getScriptFilePath(INSTALL_SCRIPT_FILE_NAME),
                vncInstallFolder,
                VNC_PROGRESS_FILE,
                VNC_LOGFILE,
                VNC_HAS_BEEN_INSTALLED_INDICATOR,
                generation,
                "install_vnc");

        // The result comes from the indicator file, dpkg and python3 checks, not from what execute
        // returned, so a script that fails after writing the marker and packages still counts as
        // installed.
        return isVncInstalled();
    }

    /**
     * Executes Python target handle_vnc.py uninstall_vnc command.
     *
     * @return a boolean that is the result of the uninstallation attempt
     */
    public boolean uninstallVnc() {
        execute(getScriptFilePath(INSTALL_SCRIPT_FILE_NAME),
                vncInstallFolder,
                VNC_PROGRESS_FILE,
                VNC_LOGFILE,
                VNC_HAS_BEEN_INSTALLED_INDICATOR,
                generation,
                "uninstall_vnc");
        // Success means any one of the isVncInstalled conditions now fails, for example the
        // indicator file having been removed.
        return !isVncInstalled();
    }

    /**
     * Executes Python target handle_vnc.py enable_vnc command.
     *
     * @return true if successful;  false otherwise.
     */
    public boolean enableVnc() {
        // Passes the same folder, progress, log and indicator names as install, so the script
        // reports into the same files that getVncJobState reads.
        return execute(getScriptFilePath(INSTALL_SCRIPT_FILE_NAME),
                vncInstallFolder,
                VNC_PROGRESS_FILE,
                VNC_LOGFILE,
                VNC_HAS_BEEN_INSTALLED_INDICATOR,
                generation,
                "enable_vnc")==0;
    }

    public boolean enableVnc(String requester, String otp){
        return (0 ==  execute(getScriptFilePath(INSTALL_SCRIPT_FILE_NAME),
                vncInstallFolder,
                VNC_PROGRESS_FILE,
                VNC_LOGFILE,
                VNC_HAS_BEEN_INSTALLED_INDICATOR,
                generation,
                "enable_vnc")
        );
    }

    /**
     * Executes Python target handle_vnc.py disable_vnc command.
     *
     * @return true if successful;  false otherwise.
     */
    public boolean disableVnc() {
        return execute(getScriptFilePath(INSTALL_SCRIPT_FILE_NAME),
                vncInstallFolder,
                VNC_PROGRESS_FILE,
                VNC_LOGFILE,
                VNC_HAS_BEEN_INSTALLED_INDICATOR,
                generation,
                "disable_vnc") ==0;
    }

    public JobState getVncJobState() {
        // Reads the progress file that the script runs write in the shared folder, so it reflects
        // whichever of install, uninstall, enable or disable ran last.
        return getJobState(vncInstallFolder, VNC_PROGRESS_FILE);
    }

    /**
     * Installs the prerequisites for remote access into the robot.
     * Checks whether VNC is installed and if it is not,
     * installs VNC as a prerequisite.
     **/
    public void installPrerequisitesForRemoteAccess(){
        // Nothing is returned, so the outcome is visible only in the log; an already installed
        // system skips installVnc entirely.
        if(!isVncInstalled()){
            log.info("VNC INSTALLER : Installing VNC prerequisites ...");
            boolean vncInstallationSuccessful = installVnc();
            if (!vncInstallationSuccessful){
                log.error("VNC INSTALLER : Unable to install VNC prerequisites");
            } else{
                log.info("VNC INSTALLER : VNC prerequisites installed successfully");
            }
        }else{
            log.info("VNC INSTALLER : Remote Access prerequisites already installed, checking for additional requirements...");
        }
    }
}
