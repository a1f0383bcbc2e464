package com.dorsatix.ui.urcap.gui.installers;

import com.dorsatix.application.ApplicationSettings;
import com.dorsatix.ui.urcap.gui.impl.Directories;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TelemetryInstaller extends InstallationHelper{
    private final String PROGRESS_FILE = "TelemetryProgress.txt";
    private final String INSTALLATION_INDICATOR_V4 = "telemetry_installed_v4";
    private final String REBOOT_REQUIRED_INDICATOR = "/tmp/reboot_required";
    private final String INSTALLATION_LOG_NAME = "myUR_installation.log";
    private final String TELEMETRY_LOG_NAME = "myUR_telemetry";
    private final String TELEMETRY_INSTALL_DIRECTORY;
    private final String INSTALL_SCRIPT_NAME = "install_telemetry.py";
    private final String IGNORE_URCAP_UPDATE = "ignore.urcap.update";
    private final String PIP_PACKAGES_VALIDATED = "pip.packages.validated";

    private static final Logger LOGGER = LoggerFactory.getLogger(TelemetryInstaller.class.getName());

    public TelemetryInstaller()
    {
        boolean isOnURSimVM = Directories.isOnURSimVM();
        TELEMETRY_INSTALL_DIRECTORY = (isRealRobot() || isOnURSimVM)?  "/data/myUR/" : "/tmp/";
    }

    private boolean isTelemetryIndicatorAvailable(String indicator){
        final File file = new File(TELEMETRY_INSTALL_DIRECTORY + indicator);
        return file.exists() && !file.isDirectory();
    }

    private String getLatestIndicatorFileName(){
        return INSTALLATION_INDICATOR_V4;
    }

    public boolean installTelemetry()
    {
        execute(getScriptFilePath(INSTALL_SCRIPT_NAME),
                "INSTALL",
                TELEMETRY_INSTALL_DIRECTORY,
                PROGRESS_FILE,
                INSTALLATION_LOG_NAME,
                getLatestIndicatorFileName(),
                REBOOT_REQUIRED_INDICATOR,
                generation,
                softwareVersion
                );

        if(isLatestTelemetryInstalled()){
            updateInstallationDetailsInIndicator();
            return true;
        }
        return false;
    }

    public String getTelemetryInstallationLogName(){
        return INSTALLATION_LOG_NAME;
    }

    public String getTelemetryLogName(){
        return TELEMETRY_LOG_NAME;
    }

    public String getTelemetryInstallFolder() {
        return TELEMETRY_INSTALL_DIRECTORY;
    }

    public boolean isLatestTelemetryInstalled() {
        return isTelemetryIndicatorAvailable(getLatestIndicatorFileName());
    }

    public boolean isRebootRequired() {
        File file = new File(REBOOT_REQUIRED_INDICATOR);
        return file.exists() && !file.isDirectory() && isLatestTelemetryInstalled();
    }

    public JobState getTelemetryJobState() {
        return getJobState(TELEMETRY_INSTALL_DIRECTORY, PROGRESS_FILE);
    }

    /**
     * Check if the initial setup still has to be done
     * @return true if the latest telemetry is not installed or a reboot is pending
     */
    public boolean isInitialSetupRequired(){
        return !isLatestTelemetryInstalled() || isRebootRequired();
    }

    /**
     * Check if the required pip packages are available
     * @return true if pip packages are verified
     */
    public boolean isPackagesUpdated() {

        String pipPackagesValidatedValue = readFromIndicatorFile(PIP_PACKAGES_VALIDATED);
        boolean pipPackagesValidated = Boolean.parseBoolean(pipPackagesValidatedValue);
        boolean hasSoftwareVersionChanged = hasSoftwareVersionChanged();

        if(NOT_AVAILABLE.equals(pipPackagesValidatedValue) || !pipPackagesValidated || hasSoftwareVersionChanged) {
            String prefix = "pip -q --no-python-version-warning show ";
            String[] packageNames = {"azure-iot-device", "azure-blob-storage", "watchdog", "pathtools"};

            for (final String packageName : packageNames) {
                String cmd = prefix + packageName;

                boolean result = runCmdAndCheckStatus(cmd);
                LOGGER.info("INSTALLER: Pip Package : {}, exists : {} ", packageName, result);

                if (!result) {
                    if (NOT_AVAILABLE.equals(pipPackagesValidatedValue) || hasSoftwareVersionChanged) {
                        updateInstallationIndicatorWithMap(new HashMap<String, String>() {
                            {
                                put(PIP_PACKAGES_VALIDATED, Boolean.toString(false));
                            }
                        });
                    }
                    return false;
                }
            }
        }

        if(!pipPackagesValidated || hasSoftwareVersionChanged) {
            updateInstallationIndicatorWithMap(new HashMap<String, String>() {
                {
                    put(PIP_PACKAGES_VALIDATED, Boolean.toString(true));
                }
            });
        }

        LOGGER.debug("INSTALLER: Pip packages validated.");
        return true;
    }

    private boolean hasSoftwareVersionChanged() {
        return !softwareVersion.equals(getSoftwareVersionFromIndicatorFile());
    }

    private String getSoftwareVersionFromIndicatorFile() {
        if(isTelemetryIndicatorAvailable(getLatestIndicatorFileName())) {
            return readFromIndicatorFile(SW_VERSION_TAG);
        }
        return null;
    }

    private String readFromIndicatorFile(String key) {
        String filePath = TELEMETRY_INSTALL_DIRECTORY + getLatestIndicatorFileName();
        Properties details = readFile(filePath);
        return details.getProperty(key, NOT_AVAILABLE);
    }

    private Properties readFile(String filePath) {
        Properties props = new Properties();
        try {
            InputStreamReader isr = new FileReader(filePath);
            props.load(isr);
        }
        catch(FileNotFoundException e){
            LOGGER.error("File {} not found.",filePath);
        }
        catch (IOException e) {
            LOGGER.error("Error while reading the file {}.", filePath);
        }
        return props;
    }

    public void updateInstallationDetailsInIndicator() {
        String swVersion = softwareVersion;
        String urcapVersion = ApplicationSettings.Instance().getMyurCapVersion();

        Map<String, String> propertiesMap = new HashMap<>();
        propertiesMap.put(SW_VERSION_TAG, swVersion);
        propertiesMap.put(URCAP_VERSION_TAG, urcapVersion);
        propertiesMap.put(PIP_PACKAGES_VALIDATED, Boolean.toString(true));
        propertiesMap.put(IGNORE_URCAP_UPDATE, Boolean.toString(false));

        updateInstallationIndicatorWithMap(propertiesMap);
        LOGGER.info("INSTALLER: Installation complete. File indicator details updated. {}: {} and {}: {}",SW_VERSION_TAG,swVersion,URCAP_VERSION_TAG,urcapVersion);
    }

    public void setIgnoreURCapUpdatePreference(boolean value){
        Map<String, String> propertiesMap = new HashMap<>();
        propertiesMap.put(IGNORE_URCAP_UPDATE, Boolean.toString(value));

        updateInstallationIndicatorWithMap(propertiesMap);
    }

    private void updateInstallationIndicatorWithMap(Map<String, String> propertiesMap) {
        String filePath = TELEMETRY_INSTALL_DIRECTORY + getLatestIndicatorFileName();

        try {
            InputStreamReader is = new FileReader(filePath);
            Properties properties = new Properties();
            if(is != null) {
                properties.load(is);

                for (Map.Entry<String, String> entry : propertiesMap.entrySet()) {
                    properties.setProperty(entry.getKey(), entry.getValue());
                }

                FileWriter fr = new FileWriter(filePath);
                SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String dateWhenUpdated = sdf3.format(new Timestamp(System.currentTimeMillis()));
                properties.store(fr, dateWhenUpdated);
                fr.close();
            }
        } catch (IOException e) {
            LOGGER.warn("Unable to write details to the indicator file {}",filePath);
        }
    }

    /**
     * Check if we should ignore updating the URCap and the installed telemetry whenever there is an update to software/urcap
     * @return True if we should ignore the update
     */
    public boolean shouldURCapUpdatesBeIgnored()
    {
        LOGGER.info("INSTALLER: Checking if URCap updates should be ignored.");

        if(isTelemetryIndicatorAvailable(getLatestIndicatorFileName())) {
            String value = readFromIndicatorFile(IGNORE_URCAP_UPDATE);
            return value == null? false : Boolean.parseBoolean(value);
        }
        LOGGER.info("INSTALLER: Indicator file {} not found. Returning false.",getLatestIndicatorFileName());
        return false;
    }
}
