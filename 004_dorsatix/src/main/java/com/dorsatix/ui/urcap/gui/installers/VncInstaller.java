package com.dorsatix.ui.urcap.gui.installers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.dorsatix.ui.urcap.gui.impl.Directories;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VncInstaller extends InstallationHelper {

    private final String vncProgressFile = "VncProgress.txt";
    private final String vncHasBeenInstalledIndicator = "VNC_installed";
    private final String vncLogfile = "vnc_installation.log";
    private final String vncInstallFolder;
    private final String installScriptFileName = "handle_vnc.py";
    private static final String NGROK_TOKEN_CURRENT = "YOUR_NGROK_AUTHTOKEN";
    private static final String NGROK_CONFIG_FILE = System.getProperty("user.home") + "/.config/ngrok/ngrok.yml";

    private static final Logger LOGGER = LoggerFactory.getLogger(VncInstaller.class.getName());

    public VncInstaller()
    {
        boolean isOnURSimVM = Directories.isOnURSimVM();
        vncInstallFolder = (isRealRobot() || isOnURSimVM)? "/data/" + "VNC-UR/" : "/tmp/";
    }

    public String getVncLogFilePath(){
        return vncInstallFolder + vncLogfile;
    }

    public boolean isVncInstalled() {
        File f = new File(vncInstallFolder + vncHasBeenInstalledIndicator);
        return  f.exists() && !f.isDirectory()
                && runCmdAndCheckStatus("which x11vnc") && runCmdAndCheckStatus("which python3");
    }

    public boolean isx11vncRunning(){
        return runCmdAndCheckStatus("pgrep x11vnc");
    }

    public boolean hasClientConnectedToVncServer(){
        String cmd = "x11vnc -query client_count -display :0";
        boolean result = false;
        final String CLIENT_COUNT_STRING = "client_count:1";

        try {
            final Process process = Runtime.getRuntime().exec(cmd);
            final Scanner s = new Scanner(process.getInputStream());
            StringBuilder text = new StringBuilder();
            while (s.hasNextLine()) {
                text.append(s.nextLine());
                text.append("\n");
            }

            s.close();
            LOGGER.debug("CMD : " + cmd + " \nOUTPUT: " + text);
            if(text.toString().contains(CLIENT_COUNT_STRING)){
                result = true;
            }
        } catch (final IOException e) {
            LOGGER.error("Unable to execute command " + cmd);
        }

        return result;
    }

    /**
     * Install only ngrok binary.
     * @return True if the installation succeeded
     */
    private boolean installNgrokExplicitly(){
        return  (0 ==  execute(getScriptFilePath(installScriptFileName),
                vncInstallFolder,
                vncProgressFile,
                vncLogfile,
                vncHasBeenInstalledIndicator,
                generation,
                "install_ngrok_only")
        );
    }

    public boolean installVnc(){
        execute(getScriptFilePath(installScriptFileName),
                vncInstallFolder,
                vncProgressFile,
                vncLogfile,
                vncHasBeenInstalledIndicator,
                generation,
                "install_vnc");
        return isVncInstalled();
    }

    public boolean uninstallVnc(){
        execute(getScriptFilePath(installScriptFileName),
                vncInstallFolder,
                vncProgressFile,
                vncLogfile,
                vncHasBeenInstalledIndicator,
                generation,
                "uninstall_vnc");
        return !isVncInstalled();
    }

    public boolean enableVnc(String requester, String otp){
        return (0 ==  execute(getScriptFilePath(installScriptFileName),
                vncInstallFolder,
                vncProgressFile,
                vncLogfile,
                vncHasBeenInstalledIndicator,
                generation,
                "enable_vnc")
        );
    }

    public boolean disableVnc(){
        return (0 ==  execute(getScriptFilePath(installScriptFileName),
                vncInstallFolder,
                vncProgressFile,
                vncLogfile,
                vncHasBeenInstalledIndicator,
                generation,
                "disable_vnc")
        );
    }

    public JobState getVncJobState(){
        return getJobState(vncInstallFolder, vncProgressFile);
    }

    private boolean isNgrokTokenUpdated(){
       return NGROK_TOKEN_CURRENT.equals(readNgrokToken());
    }

    private String readNgrokToken(){
        String authToken = "";
        ObjectMapper objectMapper = new ObjectMapper(new YAMLFactory());
        try {
            Map jsonMap = objectMapper.readValue(new File(NGROK_CONFIG_FILE), Map.class);
            authToken = (String)jsonMap.get("authtoken");
        } catch (IOException e) {
            LOGGER.warn("Failed to read ngrok token from " + NGROK_CONFIG_FILE);
        }
        return authToken;
    }

    /**
     * Install the Vnc server(including ngrok) if it is missing.
     * Otherwise make sure ngrok is installed and its auth token is the current one.
     */
    public void installPrerequisitesForRemoteAccess(){
        if(!isVncInstalled()){
            LOGGER.info("VNC INSTALLER : Installing VNC prerequisites ...");
            boolean vncInstallationSuccessful = installVnc();
            if(!vncInstallationSuccessful){
                LOGGER.error("VNC INSTALLER : Unable to install VNC prerequisites");
            }
            else{
                LOGGER.info("VNC INSTALLER : VNC prerequisites installed successfully");
            }
        }
        else{
            LOGGER.info("VNC INSTALLER : Remote Access prerequisites already installed, checking for additional requirements...");
            if(!isNgrokInstalled()){
                if(installNgrokExplicitly()){
                    LOGGER.info("VNC INSTALLER : Ngrok installed successfully");
                }
                else{
                    LOGGER.error("VNC INSTALLER : Unable to install ngrok");
                }
            }
            if(!isNgrokTokenUpdated()) {
                LOGGER.info("VNC INSTALLER : Updating ngrok token ...");
                updateNgrokTokenToCurrent();
            }
        }
    }

    private boolean updateNgrokTokenToCurrent(){
        return runCmdAndCheckStatus("ngrok config add-authtoken " + NGROK_TOKEN_CURRENT, "ngrok config add-authtoken ***");
    }

    private boolean isNgrokInstalled(){
        return runCmdAndCheckStatus("which ngrok");
    }
}
