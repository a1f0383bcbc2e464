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
import java.util.Optional;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The type Telemetry installer.
 * <p>
 * Checks if telemetry is installed and installs it when required.
 * Installation is done through a python script called "install_telemetry.py"
 * This python script file is expected to be already existing in the
 * daemon directory named in myur_daemon_path.txt.
 */
public class TelemetryInstaller extends InstallationHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(TelemetryInstaller.class.getName());

    /* Files associated with the installation process */
    private final String PROGRESS_FILE = "TelemetryProgress.txt";


    private final String INSTALLATION_INDICATOR_V4 = "telemetry_installed_v4";
    private final String REBOOT_REQUIRED_INDICATOR = "/tmp/reboot_required";

    private final String INSTALLATION_LOG_NAME = "myUR_installation.log";
    private final String TELEMETRY_LOG_NAME = "myUR_telemetry";
    private final String TELEMETRY_INSTALL_DIRECTORY;

    private final String INSTALL_SCRIPT_NAME = "install_telemetry.py";

    private final String IGNORE_URCAP_UPDATE = "ignore.urcap.update";

    private final String USB_ETHERNET_DRIVER_INSTALLED = "usb.ethernet.driver.installed";
    private Optional<Boolean> packagesInstalled = Optional.empty();

    private static boolean isRestartRequired = false;

    /**
     * Instantiates a new Telemetry installer.
     */
    public TelemetryInstaller() {
        boolean isOnURSimVM = Directories.isOnURSimVM();
        TELEMETRY_INSTALL_DIRECTORY = !isRealRobot() && !isOnURSimVM ? "/tmp/" : "/data/myUR/";
    }

    /**
     * Is telemetry indicator available boolean.
     * <p>
     * Checks if myUR installation indicator is created exists
     *
     * @param fileName the file name
     * @return true if the indicator for telemetry installation is available; false otherwise
     */
    public boolean isTelemetryIndicatorAvailable(String fileName) {
        final File file = new File(TELEMETRY_INSTALL_DIRECTORY + fileName);
        return !(!file.exists() || file.isDirectory());
    }

    private String getLatestIndicatorFileName() {
        return INSTALLATION_INDICATOR_V4;
    }

    /**
     * Install telemetry boolean.
     * <p>
     * Installs the newer version of the telemetry.
     * The parameters are arranged in the order: <br>
     *
     * <ul>
     *     <li>Task specifier (INSTALL)</li>
     *     <li>Install Location (Absolute path)</li>
     *     <li>Progress file name</li>
     *     <li>Installation log file name</li>
     *     <li>Installation indicator file name (the actual indicator; when present, denotes installation)</li>
     *     <li>File where the reboot (if required) indicator is stored</li>
     * </ul>
     *
     * @return true if the latest telemetry is installed afterwards; false otherwise
     */
    public boolean installTelemetry() {
        this.execute(getScriptFilePath(INSTALL_SCRIPT_NAME), "INSTALL", TELEMETRY_INSTALL_DIRECTORY, PROGRESS_FILE, INSTALLATION_LOG_NAME, getLatestIndicatorFileName(), REBOOT_REQUIRED_INDICATOR, generation, softwareVersion);
        if (isLatestTelemetryInstalled()) {
            updateInstallationDetailsInIndicator();
            packagesInstalled = Optional.empty();
            return true;
        }
        return false;
    }

    /**
     * Gets telemetry log name.
     * <p>
     * A getter method that returns the telemetry log file name
     *
     * @return a string that is the name of the telemetry log file
     */
    public String getTelemetryLogName() {
        return TELEMETRY_LOG_NAME;
    }

    /**
     * Gets telemetry install folder.
     * <p>
     * This method is the getter function for the installation directory
     *
     * @return absolute path to the folder the telemetry installs to
     */
    public String getTelemetryInstallFolder() {
        return TELEMETRY_INSTALL_DIRECTORY;
    }

    /**
     * Is latest telemetry installed boolean.
     * <p>
     * Checks if the latest version of the telemetry is installed.
     *
     * @return true if the latest telemetry version has been installed
     */
    public boolean isLatestTelemetryInstalled() {
        return isTelemetryIndicatorAvailable(getLatestIndicatorFileName());
    }

    /**
     * Gets telemetry job state.
     * <p>
     * Queries telemetry's progress file name and returns a new JobState.
     * The file contains a status followed by the percentage of progress.
     * If the file is not found or the contents cannot be read, the
     * jobState is populated with a default "IDLE" status and a progress of 0.0 (%).
     *
     * @return an instance of a JobState with status and progress string
     */
    public JobState getTelemetryJobState() {
        return getJobState(TELEMETRY_INSTALL_DIRECTORY, PROGRESS_FILE);
    }

    /**
     * Is initial setup required boolean.
     * <p>
     * Queries if telemetry installation is required or not.
     * If required, indicates an initial setup.
     *
     * @return true if telemetry installation is required
     */
    public boolean isInitialSetupRequired() {
        return !isLatestTelemetryInstalled() || !isPackagesUpdated();
    }

    /**
     * checks if pip packages are required for telemetry are installed
     *
     * @return true if all packages for telemetry to function have been installed.
     */
    private boolean isPackagesUpdated() {
        if(packagesInstalled.isPresent()) {
            LOGGER.info("INSTALLER: Pip packages are already installed : {}", packagesInstalled.get());
            return packagesInstalled.get();
        }

        String prefix = "pip2.7 -q --no-python-version-warning show ";
        final String[] packageNames = {"azure-iot-device", "azure-storage-blob", "watchdog", "pathtools"};

        for(String packageName : packageNames) {
            String cmd = prefix + packageName;
            boolean result = runCmdAndCheckStatus(cmd);
            LOGGER.info("INSTALLER: Pip Package : {}, exists : {} ", packageName, result);
            if(!result) {
               packagesInstalled = Optional.of(result);
               return packagesInstalled.get();
            }
        }
        packagesInstalled = Optional.of(true);
        LOGGER.debug("INSTALLER: Pip packages are installed.");
        return packagesInstalled.get();
    }


    /**
     * Checks the telemetry installation indicator file for the specified key.
     *
     * @param key the field to search for in the file.
     * @return "NA" when the file is not existing, or the string with the value of the provided key if found
     */
    private String readFromIndicatorFile(String key) {
        final String filePath = TELEMETRY_INSTALL_DIRECTORY + getLatestIndicatorFileName();
        final Properties details = readFile(filePath);
        return details.getProperty(key, NOT_AVAILABLE);
    }


    /**
     * reads the indicator file as a properties
     *
     * @param filePath path to the indicator properties
     * @return properties of the file if able to read it, empty properties otherwise.
     */
    private Properties readFile(String filePath) {
        final Properties props = new Properties();
        try {
            InputStreamReader isr = new FileReader(filePath);
            props.load(isr);
            isr.close();
        } catch (FileNotFoundException e) {
            LOGGER.error("File {} not found.", filePath);
        } catch (IOException e) {
            LOGGER.error("Error while reading the file {}.", filePath);
        }
        return props;
    }

    /**
     * Update installation details in indicator.
     * <p>
     * Writes the installed SW and URCap versions to the indicator file.
     */
    public void updateInstallationDetailsInIndicator() {
        final ApplicationSettings applicationSettings = ApplicationSettings.Instance();
        final String swVersion = softwareVersion;
        final String urcapVersion = applicationSettings.getMyurCapVersion();

        Map<String, String> propertiesMap = new HashMap<>();
        propertiesMap.put(SW_VERSION_TAG, swVersion);
        propertiesMap.put(URCAP_VERSION_TAG, urcapVersion);

        // if reinstalling, reset the urcap updates ignore flag.
        propertiesMap.put(IGNORE_URCAP_UPDATE, Boolean.toString(false));

        updateInstallationIndicatorWithMap(propertiesMap);

        LOGGER.info("INSTALLER: Installation complete. File indicator details updated. {}: {} and {}: {}",
                SW_VERSION_TAG, swVersion, URCAP_VERSION_TAG, urcapVersion);
    }

    /**
     * Sets ignore urcap update preference.
     * <p>
     * Updates the installation indicator (reads existing contents and writes back updated contents)
     *
     * @param value <i>true</i> if we should ignore URCap updates; <i>false</i> otherwise
     */
    public void setIgnoreURCapUpdatePreference(boolean value) {
        Map<String, String> propertiesMap = new HashMap<>();
        propertiesMap.put(IGNORE_URCAP_UPDATE, Boolean.toString(value));

        updateInstallationIndicatorWithMap(propertiesMap);
    }

    /**
     * Sets usb ethernet driver installed.
     *
     * @param value the value
     */
    public void setUSBEthernetDriverInstalled(boolean value) {
        Map<String, String> propertiesMap = new HashMap<>();
        propertiesMap.put(USB_ETHERNET_DRIVER_INSTALLED, Boolean.toString(value));

        updateInstallationIndicatorWithMap(propertiesMap);
    }


    /**
     * Update installation indicator with map.
     * <p>
     * Adds/updates all values from the input map and related to
     * installation indicator to the indicator file
     *
     * @param propertiesMap map of properties to be written to the indicator file
     */
    protected void updateInstallationIndicatorWithMap(Map<String, String> propertiesMap) {
        String filePath = TELEMETRY_INSTALL_DIRECTORY + getLatestIndicatorFileName();

        try {

            InputStreamReader reader = new FileReader(filePath);
            Properties properties = new Properties();
            properties.load(reader);
            reader.close();

            for (Map.Entry<String, String> entry : propertiesMap.entrySet()) {
                properties.setProperty(entry.getKey(), entry.getValue());
            }

            FileWriter writer = new FileWriter(filePath);

            /* Also saves the time of modification */
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dateWhenUpdated = sdf.format(new Timestamp(System.currentTimeMillis()));
            properties.store(writer, dateWhenUpdated);

            writer.close();
        } catch (IOException e) {
            LOGGER.warn("Unable to write details to the indicator file {}", filePath);
        }
    }


    /**
     * Should urcap updates be ignored boolean.
     * <p>
     * Reads the user input preference to ignore new updates for
     * the URCap. The configuration property is set during installation
     * of the telemetry.
     *
     * @return <i>true</i> if we should not deploy new URCap updates; <i>false</i> otherwise
     */
    public boolean shouldURCapUpdatesBeIgnored() {
        LOGGER.info("INSTALLER: Checking if URCap updates should be ignored.");
        // this is relevant only if telemetry is installed.

        /* If the indicator file does not exist, this is a completely new installation */
        if (!isTelemetryIndicatorAvailable(getLatestIndicatorFileName())) {
            LOGGER.info("INSTALLER: Indicator file {} not found. Returning false.", getLatestIndicatorFileName());
            return false;
        }

        String value = readFromIndicatorFile(IGNORE_URCAP_UPDATE);
        return Boolean.parseBoolean(value);
    }


    /**
     * Has drivers previously installed boolean.
     *
     * @return the boolean
     */
    public boolean hasDriversPreviouslyInstalled() {
        if (isLatestTelemetryInstalled()) {
            String value = readFromIndicatorFile(USB_ETHERNET_DRIVER_INSTALLED);
            return Boolean.parseBoolean(value);
        }
        return false;
    }


    /**
     * Is restart required boolean.
     *
     * @return the boolean
     */
    public boolean isRestartRequired() {
        return isRestartRequired;
    }

    /**
     * Sets restart required.
     *
     * @param restartRequired the restart required
     */
    public void setRestartRequired(boolean restartRequired) {
        isRestartRequired = restartRequired;
    }
}
