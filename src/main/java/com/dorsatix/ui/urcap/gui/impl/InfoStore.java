package com.dorsatix.ui.urcap.gui.impl;

import com.dorsatix.ui.urcap.gui.GroupedOptions;
import com.dorsatix.ui.urcap.gui.installers.InstallationFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maintains a store to save and retrieve information such as
 * pincode, Auto connect option and period for data transfer. The pin code is persisted in a config file.
 *
 */
public class InfoStore {
    final String       CONFIG_FILE_NAME = "myur.config";
    private final File storageFile;
    /**
     * Never persisted. It is empty until saveSerialNumber is called.
     */
    private       String serialNumber   = "";

    private static final Logger LOGGER = LoggerFactory.getLogger(InfoStore.class.getName());

    /**
     * Created lazily. getInstance is synchronized, so only one instance ever exists.
     */
    private static InfoStore instance;

    /**
     * Returns the store, kept in the telemetry install location, or in the folder of the simulated serial number
     * when the serial number is simulated.
     *
     * @return : The one store of the URCap
     */
    public static synchronized InfoStore getInstance() {
        if (instance == null) {
            SerialNumberSimulator serialNumberSimulator = new SerialNumberSimulator();
            // The simulated-serial check happens once, on the first call. Later changes to that
            // file do not move the store.
            String installLocation = serialNumberSimulator.fakeSerialNumberFileExists()
                    ? serialNumberSimulator.getConfigPath()
                    : InstallationFactory.getTelemetryInstaller().getInstallLocation();
            instance = new InfoStore(installLocation);
        }
        return instance;
    }

    /**
     * @param installLocation : Directory of the storage file in robot.
     */
    InfoStore(String installLocation) {

        LOGGER.debug("Storage file location = "+ installLocation + File.separator + CONFIG_FILE_NAME);

        storageFile = new File(installLocation + File.separator + CONFIG_FILE_NAME);
    }

    /**
     * Creates a file if it is not present at the specified location
     */
    private void createFile() {
        try {
            // The result is ignored. FileWriter creates the file anyway when writing.
            storageFile.createNewFile();
        } catch (IOException e) {
            LOGGER.error("Unable to create config file {} : {} ", storageFile.getAbsolutePath(), e.getMessage());
        }
    }

    /**
     * Writes pin code to file
     *
     * @param pincode : Pin Code to be written to the file
     */
    private void writeToFile(String pincode) {
        try {
            // FileWriter truncates, so the file only ever holds the latest pin code.
            BufferedWriter writer = new BufferedWriter(new FileWriter(storageFile));
            writer.write(pincode);
            writer.close();
        } catch (IOException e) {
            LOGGER.error("Unable to write to config file {} : {} ", CONFIG_FILE_NAME, e.getMessage());
        }

    }

    /**
     * Checks if auto-connect option is enabled by the user
     *
     * @return : true if auto connect is enabled, false otherwise
     */
    public boolean findAutoConnect() {
        // Auto-connect is on exactly when the config file exists. removePinCode turns it off.
        return storageFile.exists();

    }

    /**
     * Finds the pin code saved in the local machine
     *
     * @return : pin code
     */

    public String findPinCode() {
        String line = "";
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(storageFile)));
            // This is null for an empty file, and "" stays when reading fails, so callers must
            // check both null and empty.
            line = reader.readLine();
            reader.close();
        } catch (Exception exception) {
            LOGGER.error("Unable to read config file {} :  {} ", CONFIG_FILE_NAME, exception.getMessage());
        }
        return line;
    }

    /**
     * @return : Serial number of the robot.
     */
    String findSerialNumber() {
        return serialNumber;
    }

    /**
     * Returns the time period for sending data to myUR platform.
     *
     * @return : Time period in milliseconds.
     */
    public long findPeriodMillisOrUserDefault() {

        // Always 5000 ms, whatever the user chose.
        return 5000L;
    }

    /**
     * Saves the entered pin code onto the storage file
     *
     * @param pinCode : Pin Code entered by user during the program node setup.
     */
    public void savePinCode(String pinCode) {
        if (!storageFile.exists()) {
            createFile();
        }
        writeToFile(pinCode);
    }

    /**
     * Saves the serial number of the robot
     *
     * @param serialNumber : The serial number of the robot
     */
    public void saveSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * Deletes the file containing pin code
     */
    public void removePinCode() {
        // The delete result is ignored. Afterwards findAutoConnect returns false.
        storageFile.delete();
    }

    /**
     * Returns the options, which are always the default options.
     *
     * @return : Default options
     */
    GroupedOptions getOptions() {
        return defaultOptions();
    }

    /**
     * Creates default options for auto-connecting.
     *
     * @return : Default options
     */
    GroupedOptions defaultOptions() {
        GroupedOptions options = new GroupedOptions();
        return options.createOptions();
    }
}
