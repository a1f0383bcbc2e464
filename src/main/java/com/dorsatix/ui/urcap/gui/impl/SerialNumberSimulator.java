package com.dorsatix.ui.urcap.gui.impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lets a simulator pose as a robot with a serial number of its own: when the file
 * {@code ~/.myur-simulator/serial-number} exists, its first line is used as the robot's serial number
 * and the myUR config is kept in that folder.
 */
public class SerialNumberSimulator {
    private static final Logger LOGGER = LoggerFactory.getLogger(SerialNumberSimulator.class.getName());

    private final File configFolder = new File(Directories.home(), ".myur-simulator");
    private final File fakeSerialNumberFile = new File(configFolder, "serial-number");

    /**
     * @return : true if the file with the fake serial number exists
     */
    public boolean fakeSerialNumberFileExists() {
        // Uses isFile, so a directory with this name does not switch on simulation.
        return fakeSerialNumberFile.isFile();
    }

    /**
     * @return : The serial number written in the fake serial number file, or an empty string if it cannot be read.
     */
    public String getFakeSerialNumber() {
        // Stays empty when the file is missing, unreadable or empty; callers check
        // fakeSerialNumberFileExists first.
        String serialNumber = "";
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(fakeSerialNumberFile), "UTF-8"));
            try {
                // Only the first line is used; trim drops surrounding spaces and any trailing
                // carriage return.
                String line = reader.readLine();
                if (line != null) {
                    serialNumber = line.trim();
                }
            } finally {
                // Closed in finally so the file handle is released even when readLine throws.
                reader.close();
            }
        } catch (Exception exception) {
            // Only the exception message is logged, not the stack trace.
            LOGGER.error("Unable to read fake serial number file {} : {} ", fakeSerialNumberFile.getAbsolutePath(), exception.getMessage());
        }
        return serialNumber;
    }

    /**
     * @return : Directory of the config file when the serial number is simulated.
     */
    public String getConfigPath() {
        return configFolder.getAbsolutePath();
    }
}
