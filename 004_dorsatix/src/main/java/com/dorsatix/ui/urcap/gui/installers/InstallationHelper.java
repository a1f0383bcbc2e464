package com.dorsatix.ui.urcap.gui.installers;

import com.dorsatix.ui.urcap.gui.impl.Directories;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstallationHelper {
    private static boolean installationInProgress = false;
    private static final Logger LOGGER = LoggerFactory.getLogger(InstallationHelper.class.getName());
    private static boolean isRealRobot;

    private String daemonPath;
    private final String daemonPathFile;
    protected static String softwareVersion;
    private final String installLocation;
    
    protected String generation;
    protected final String NOT_AVAILABLE = "NA";
    protected final String SW_VERSION_TAG = "Software-Version";
    protected final String URCAP_VERSION_TAG = "URCap-Version";

    InstallationHelper()
    {
        isRealRobot = Directories.isOnRobot();
        boolean isOnURSimVM = false;
        installLocation = (isRealRobot || isOnURSimVM) ?  "/data/" : "/tmp/";
        daemonPathFile = installLocation + "myur_daemon_path.txt";
        daemonPath = "";
    }
    public void lock()
    {
        installationInProgress = true;
    }

    public boolean isRealRobot(){
        return isRealRobot;
    }

    public void setSoftwareVersion(String version){
        softwareVersion = version;
    }

    public String getInstallLocation(){
        return installLocation;
    }

    public String getDaemonPathFile() {
        return daemonPathFile;
    }

    private String getDaemonPath()
    {
        File file = new File(daemonPathFile);
        if (!file.exists() || file.isDirectory()) { return ""; }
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

    private boolean pathHasBeenReceived(){
        if (!daemonPath.equals("")) { return true; }
        return readDaemonPath();
    }

    private boolean readDaemonPath()
    {
        String daemonPath = getDaemonPath();
        File daemonDirectory = new File(daemonPath);
        if(!daemonDirectory.exists() || !daemonDirectory.isDirectory())
            return false;
        this.daemonPath = daemonPath;
        return true;
    }

    public boolean isReadyToInstall(){
        return pathHasBeenReceived();
    }

    protected String getScriptFilePath(String fileName)
    {
        if (pathHasBeenReceived()){
            final File pathToExecutable = new File( daemonPath + fileName);
            return pathToExecutable.getAbsolutePath();
        }
        return "";
    }

    protected synchronized int execute(String... args)
    {
        installationInProgress = true;
        int result = -1;

        LOGGER.debug("Execute with arguments ");
        int i=1;
        for (String arg : args){
            LOGGER.debug(i++ + " ::" + arg);
        }
        ProcessBuilder builder = new ProcessBuilder(args);
        builder.directory(new File(daemonPath));
        builder.redirectErrorStream(true);
        Process process = null;
        try {
            process = builder.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (process == null) {
            installationInProgress = false;
            return result;
        }
        Scanner s = new Scanner(process.getInputStream());
        StringBuilder text = new StringBuilder();
        while (s.hasNextLine()) {
            text.append(s.nextLine());
            text.append("\n");
        }
        s.close();

        try {
            result = process.waitFor();
            LOGGER.warn("Process exited with result {} and output {}", result, text);
        } catch (InterruptedException e) {
            e.printStackTrace();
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
        return runCmdAndCheckStatus(cmd, cmd);
    }

    /**
     * Same as {@link #runCmdAndCheckStatus(String)}, but logs loggedCmd instead of the actual command.
     */
    boolean runCmdAndCheckStatus(String cmd, String loggedCmd) {
        LOGGER.info("Running command : {}", loggedCmd);
        try {
            Process p = Runtime.getRuntime().exec(cmd);
            p.waitFor(1000, TimeUnit.MILLISECONDS);
            return p.exitValue() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    public void setRobotGeneration(String generation) {
        this.generation = generation;
    }

    public class JobState {
        public String status = "IDLE";
        public double progress = 0.0;
    }

    protected JobState getJobState(String installFolder, String progressFileName)
    {
        JobState state = new JobState();
        try {
            File file = new File(installFolder + progressFileName);
            if (!file.exists() || file.isDirectory()) { return state; }

            FileReader fr = new FileReader(file);
            BufferedReader br = new BufferedReader(fr);
            String line;

            if ((line = br.readLine()) != null) {
                state.status = line;
            }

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
