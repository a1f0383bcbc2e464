package com.dorsatix.ui.urcap.gui.installers;

import com.dorsatix.ui.urcap.gui.impl.Directories;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstallationHelper {
    private String daemonPath;
    private final String installLocation;
    protected String generation;
    private final String daemonPathFile;
    private static boolean isRealRobot = false;
    private static boolean installationInProgress = false;
    private static final Logger LOGGER = LoggerFactory.getLogger(InstallationHelper.class.getName());
    protected static String softwareVersion;

    protected final String NOT_AVAILABLE = "NA";
    protected final String SW_VERSION_TAG = "Software-Version";
    protected final String URCAP_VERSION_TAG = "URCap-Version";

    InstallationHelper() {
        isRealRobot = Directories.isOnRobot();
        boolean isOnURSimVM = false;
        installLocation = (isRealRobot || isOnURSimVM) ? "/data/" : "/tmp/";
        daemonPathFile = installLocation + "myur_daemon_path.txt";
        daemonPath = "";
    }

    public class JobState {
        public String status = "IDLE";
        public double progress = 0.0;
    }

    public void lock() {
        installationInProgress = true;
    }

    public boolean isRealRobot() {
        return isRealRobot;
    }

    public void setSoftwareVersion(String version) {
        softwareVersion = version;
    }

    public String getInstallLocation() {
        return installLocation;
    }

    /**
     * Returns the path of the myur_daemon_path file
     * This is where the daemon writes its core directory to
     *
     * @return path of the file storing the myur_daemon_path file.
     */
    public String getDaemonPathFile() {
        return daemonPathFile;
    }

    /**
     * Checks if the myUR daemon has made it's installation path available and
     * returns the path used for myUR daemon's installation
     *
     * @return install path used by the daemon or empty string if not available
     */
    private String getDaemonPath() {
        File file = new File(daemonPathFile);
        if (!file.exists() || file.isDirectory())
            return "";

        String daemonPath = "";
        try {
            FileReader fr = new FileReader(file);
            BufferedReader br = new BufferedReader(fr);
            String line;
            if ((line = br.readLine()) != null) {
                daemonPath = line;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return daemonPath;
    }

    /**
     * Checks if the daemon path has been read atleast once.
     * <p>
     * Generally the path information will be available in the
     * <i>cached</i> daemonPath member. Alternately the daemon path is read
     * again from the file at the daemonPathFile
     * </p>
     *
     * @return <i>true</i> if the path is available; <i>false</i> otherwise
     */
    private boolean pathHasBeenReceived() {
        if (!daemonPath.equals("")) return true;
        return readDaemonPath();
    }

    /**
     * Reads the daemon file installation path and caches it if available.
     * <p>
     * Reads the daemon installation path from the daemonPathFile location.
     * We also <i>cache</i> the path in this local daemonPath member.
     * Note: the path will be returned only if it previously existed in the
     * daemonPath member or if a new daemonPath was obtained from the daemonPathFile
     * </p>
     *
     * @return <i>true</i> if the path is available; <i>false</i> otherwise
     */
    private boolean readDaemonPath() {
        String daemonPath = getDaemonPath();
        File daemonDirectory = new File(daemonPath);
        if (!daemonDirectory.exists() || !daemonDirectory.isDirectory())
            return false;
        this.daemonPath = daemonPath;
        return true;
    }

    /**
     * Checks if myUR daemon has been installed and if all the files
     * required for it's installation are available.
     *
     * @return true if the daemon has been installed; false otherwise.
     */
    public boolean isReadyToInstall() {
        return pathHasBeenReceived();
    }

    public boolean isInstallationInProgress() {
        return installationInProgress;
    }

    /**
     * Given the name of the script file, the method returns a string with the
     * absolute path to the script file that is to be executed later.
     * The file is expected to be found at {@link InstallationHelper#daemonPath}
     *
     * @param fileName name of a script safely existing in the daemonPath folder
     * @return a string with the absolute path of the script; else an empty string
     */
    protected String getScriptFilePath(String fileName) {
        if (!pathHasBeenReceived())
            return "";
        File pathToExecutable = new File(daemonPath + fileName);
        return pathToExecutable.getAbsolutePath();
    }

    protected synchronized int execute(String... args) {
        installationInProgress = true;

        int result = -1;
        LOGGER.debug("Execute with arguments ");
        int i = 1;
        for (String arg : args) {
            LOGGER.debug(i++ + " ::" + arg);
        }

        ProcessBuilder builder = new ProcessBuilder(args);
        builder.directory(new File(daemonPath));
        builder.redirectErrorStream(true);

        Process process;
        try {
            process = builder.start();
        } catch (IOException e) {
            LOGGER.warn("Installation of {} failed", builder.command(), e);
            installationInProgress = false;
            return result;
        }

        try {
            result = process.waitFor();
        } catch (Exception e) {
            LOGGER.warn("Error while executing {}", builder.command(), e);
        }

        installationInProgress = false;
        return result;
    }

    boolean runCmdAndCheckStatus(String cmd) {
        LOGGER.info("Running command : {}", cmd);
        try {
            Process p = Runtime.getRuntime().exec(cmd);
            p.waitFor(5000, TimeUnit.MILLISECONDS);
            return p.exitValue() == 0;
        } catch (Exception e) {
            LOGGER.error("Failed to run command : {} : {}", cmd, e);
            return false;
        }
    }

    public void setRobotGeneration(String generation) {

        this.generation = generation;
    }

    protected JobState getJobState(String installFolder, String progressFileName) {
        JobState state = new JobState();
        try {
            File file = new File(installFolder + progressFileName);
            if (!file.exists() || file.isDirectory())
                return state;

            FileReader fr = new FileReader(file);
            BufferedReader br = new BufferedReader(fr);
            String line;

            if ((line = br.readLine()) != null) {
                state.status = line;
            }

            /* Reads the progress from the file and updates the JobState variable */
            if ((line = br.readLine()) != null) {
                try {
                    state.progress = Double.parseDouble(line);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            fr.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return state;
    }
}
