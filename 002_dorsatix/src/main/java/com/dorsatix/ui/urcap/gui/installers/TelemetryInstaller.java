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
 */
public class TelemetryInstaller extends InstallationHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(TelemetryInstaller.class.getName());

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
     *
     * @param fileName the file name
     * @return the boolean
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
     *
     * @return the boolean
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
     *
     * @return the telemetry log name
     */
    public String getTelemetryLogName() {
        return TELEMETRY_LOG_NAME;
    }

    /**
     * Gets telemetry install folder.
     *
     * @return the telemetry install folder
     */
    public String getTelemetryInstallFolder() {
        return TELEMETRY_INSTALL_DIRECTORY;
    }

    /**
     * Is latest telemetry installed boolean.
     *
     * @return the boolean
     */
    public boolean isLatestTelemetryInstalled() {
        return isTelemetryIndicatorAvailable(getLatestIndicatorFileName());
    }

    /**
     * Gets telemetry job state.
     *
     * @return the telemetry job state
     */
    public JobState getTelemetryJobState() {
        return getJobState(TELEMETRY_INSTALL_DIRECTORY, PROGRESS_FILE);
    }

    /**
     * Is initial setup required boolean.
     *
     * @return the boolean
     */
    public boolean isInitialSetupRequired() {
        return !isLatestTelemetryInstalled() || !isPackagesUpdated();
    }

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


    private String readFromIndicatorFile(String key) {
        final String filePath = TELEMETRY_INSTALL_DIRECTORY + getLatestIndicatorFileName();
        final Properties details = readFile(filePath);
        return details.getProperty(key, NOT_AVAILABLE);
    }


    private Properties readFile(String filePath) {
        final Properties props = new Properties();
        try {
            InputStreamReader isr = new FileReader(filePath);
            props.load(isr);
        } catch (FileNotFoundException e) {
            LOGGER.error("File {} not found.", filePath);
        } catch (IOException e) {
            LOGGER.error("Error while reading the file {}.", filePath);
        }
        return props;
    }

    /**
     * Update installation details in indicator.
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
     *
     * @param value the value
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
     *
     * @param propertiesMap the properties map
     */
    protected void updateInstallationIndicatorWithMap(Map<String, String> propertiesMap) {
        String filePath = TELEMETRY_INSTALL_DIRECTORY + getLatestIndicatorFileName();

        try {

            InputStreamReader reader = new FileReader(filePath);
            Properties properties = new Properties();
            properties.load(reader);

            for (Map.Entry<String, String> entry : propertiesMap.entrySet()) {
                properties.setProperty(entry.getKey(), entry.getValue());
            }

            FileWriter writer = new FileWriter(filePath);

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
     *
     * @return the boolean
     */
    public boolean shouldURCapUpdatesBeIgnored() {
        LOGGER.info("INSTALLER: Checking if URCap updates should be ignored.");
        // this is relevant only if telemetry is installed.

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
