package com.dorsatix.ui.urcap.gui.installers;

import com.dorsatix.ui.urcap.gui.impl.Directories;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * The type Installation helper.
 */
@Slf4j
public class InstallationHelper {

    /**
     * The constant NOT_AVAILABLE.
     */
    protected static final String NOT_AVAILABLE = "NA";

    /**
     * The constant SW_VERSION_TAG.
     */
    protected static final String SW_VERSION_TAG = "Software-Version";

    /**
     * The constant URCAP_VERSION_TAG.
     */
    protected static final String URCAP_VERSION_TAG = "URCap-Version";

    /**
     * The constant softwareVersion.
     */
    protected static String softwareVersion;

    @Getter
    private final String installLocation;

    /**
     * Returns the path of the myur_daemon_path file
     * This is where the daemon writes its core directory to
     *
     * @return path of the file storing the myur_daemon_path file.
     */
    @Getter
    private final String daemonPathFile;

    private static boolean isRealRobot;
    private static boolean installationInProgress = false;

    /**
     * The Generation.
     */
    protected String generation;

    private String daemonPath;

    /**
     * Instantiates a new Installation helper.
     */
    InstallationHelper() {
        isRealRobot = Directories.isOnRobot();

        boolean isOnURSimVM = false;

        installLocation = !isRealRobot && !isOnURSimVM ? "/tmp/" : "/data/";
        daemonPathFile = installLocation + "myur_daemon_path.txt";
        daemonPath = "";
    }

    /**
     * Lock.
     */
    public void lock() {
        installationInProgress = true;
    }

    /**
     * Is real robot boolean.
     *
     * @return the boolean
     */
    public boolean isRealRobot() {
        return isRealRobot;
    }

    /**
     * Sets software version.
     *
     * @param softwareVersion the software version
     */
    public  void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }


    /**
     * Checks if the myUR daemon has made it's installation path available and
     * returns the path used for myUR daemon's installation
     *
     * @return install path used by the daemon or empty string if not available
     */
    private String getDaemonPath() {
        File file = new File(daemonPathFile);
        if (!file.exists() || file.isDirectory()) {
            return "";
        }
        String daemonPath = "";
        try {
            FileReader fr = new FileReader(file);
            BufferedReader br = new BufferedReader(fr);
            String line = null;
            if ((line = br.readLine()) != null) {
                daemonPath = line;
            }
            br.close();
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
        if (!this.daemonPath.equals("")) {
            return true;
        }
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
        if (daemonDirectory.exists() && daemonDirectory.isDirectory()) {
            this.daemonPath = daemonPath;
            return true;
        }
        return false;
    }

    /**
     * Is ready to install boolean.
     * <p>
     * Checks if myUR daemon has been installed and if all the files
     * required for it's installation are available.
     *
     * @return true if the daemon has been installed; false otherwise.
     */
    public boolean isReadyToInstall() {
        return pathHasBeenReceived();
    }

    /**
     * Is installation in progress boolean.
     *
     * @return the boolean
     */
    public boolean isInstallationInProgress() {
        return installationInProgress;
    }

    /**
     * Gets script file path.
     * <p>
     * Given the name of the script file, the method returns a string with the
     * absolute path to the script file that is to be executed later.
     * The file is expected to be found at {@link InstallationHelper#daemonPath}
     *
     * @param scriptFileName the script file name
     * @return a string with the absolute path of the script; else an empty string
     */
    protected String getScriptFilePath(String scriptFileName) {
        if (pathHasBeenReceived()) {
            File pathToExecutable = new File(daemonPath + scriptFileName);
            return pathToExecutable.getAbsolutePath();
        } else {
            return "";
        }
    }


    /**
     * Execute script.
     *
     * @param args the args
     * @return the exit code, or -1 if the script could not be run
     */
    protected synchronized int execute(String... args) {
        installationInProgress = true;
        int result = -1;
        log.debug("Execute with arguments ");
        int i = 1;
        for (String arg : args) {
            log.debug("{} ::{}", i++, arg);
        }

        final ProcessBuilder builder = new ProcessBuilder(args);
        builder.directory(new File(daemonPath));
        builder.redirectErrorStream(true);
        builder.redirectOutput(ProcessBuilder.Redirect.DISCARD); // unread, its output would fill the pipe and block it

        Process process;
        try {
            process = builder.start();
        } catch (IOException e) {
            log.warn("Installation of {} failed", builder.command(), e);
            installationInProgress = false;
            return result;
        }

        try {
            result = process.waitFor();
        } catch (Exception e) {
            log.warn("Error while executing {}", builder.command(), e);
        }

        installationInProgress = false;
        return result;
    }

    /**
     * Used for quick commands. Runs the command and returns a boolean.
     * @param cmd Command to be run
     * @return True if the command succeeded(returned 0) else false.
     */
    boolean runCmdAndCheckStatus(String cmd) {
        log.info("Running command : {}", cmd);
        try {
            Process p = Runtime.getRuntime().exec(cmd);
            p.waitFor(5000, TimeUnit.MILLISECONDS);
            return p.exitValue() == 0;
        } catch (Exception e) {
            log.error("Failed to run command : {}", cmd, e);
            return false;
        }
    }

    /**
     * Sets robot generation.
     *
     * @param generation the generation
     */
    public void setRobotGeneration(String generation) {
        this.generation = generation;
    }

    /**
     * Gets job state.
     *
     * @param installFolder    the install folder
     * @param progressFileName the progress file name
     * @return the job state
     */
    protected JobState getJobState(String installFolder, String progressFileName) {
        JobState state = new JobState();
        final File file = new File(installFolder + progressFileName);
        try {
            if (!file.exists() || file.isDirectory()) {
                return state;
            }
            FileReader fr = new FileReader(file);
            BufferedReader br = new BufferedReader(fr);
            String line = null;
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

    /**
     * The type Job state.
     */
    public static class JobState {
        /**
         * The Status.
         */
        public String status;
        /**
         * The Progress.
         */
        public double progress;

        /**
         * Instantiates a new Job state.
         */
        public JobState() {
            status = "IDLE";
            progress = 0;
        }
    }
}
