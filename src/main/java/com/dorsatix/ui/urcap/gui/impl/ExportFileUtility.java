/*
 * Holds static helpers that the log export and the service-file export both use. They check
 * whether the USB directory is writable and whether either export destination is available. They
 * also build the base name for a service zip, and copy a file into the USB directory, deleting the
 * local source once it has been copied.
 */
package com.dorsatix.ui.urcap.gui.impl;

import com.dorsatix.application.ApplicationSettings;
import com.dorsatix.ui.urcap.gui.installers.InstallationFactory;
import com.dorsatix.ui.urcap.gui.telemetry.NetworkCheckHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ExportFileUtility {
    /**
     * Folder where the daemon writes generated service zips; callers append the base name and
     * ".zip".
     */
    public static final String MYUR_ZIPPED_SERVICE_FILE_PATH = InstallationFactory.getTelemetryInstaller().getTelemetryInstallFolder() + "ur_service/";

    public static boolean canWriteToUSB() {
		File usbDirectory = new File(Directories.USBDISK);
		// File.canWrite is false when the directory does not exist, so this also covers a missing
		// USB mount.
		return usbDirectory.canWrite();
	}

	public static boolean isLogDestinationAvailable() {
		return Directories.isUSBAttached() || NetworkCheckHelper.hasInternetAccess();
	}

	public static String getServiceFileZipName() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'_'HH-mm-ss");
        // Returns a name without ".zip", e.g. ur_service_<serial>_yyyy-MM-dd_HH-mm-ss; the caller
        // adds the extension when it builds the file path.
        return "ur_service_"
                + ApplicationSettings.Instance().getRobotSerialNumber()
                + "_" + formatter.format(System.currentTimeMillis());
    }

	public static boolean copyFile(File sourceFile) {

        // Only an existing regular file is copied, to a file of the same name in the USB
        // directory, overwriting any file already there.
        if (sourceFile.exists() && !sourceFile.isDirectory()) {
            String targetFilePath = Directories.USBDISK + File.separator + sourceFile.getName();
            File targetFile = new File(targetFilePath);
            FileChannel sourceChannel = null;
            FileChannel targetChannel = null;
            try {
                sourceChannel = new FileInputStream(sourceFile).getChannel();
                targetChannel = new FileOutputStream(targetFile).getChannel();
                // Transfers the whole source, from position 0 for its full size, in a single call.
                targetChannel.transferFrom(sourceChannel, 0, sourceChannel.size());
                //delete the zip file from onbot location once copied
                Files.delete(sourceFile.toPath());
                // The finally block still closes both channels before this value is returned.
                return true;
            } catch (IOException e) {
                // A failed delete of the source also lands here, so the result can be false even
                // when the USB copy was written.
                log.warn("Unable to copy file {} to {}. {}", sourceFile.getName(), targetFile.getName(), e);
            } finally {
                try {
                    if (sourceChannel != null) {
                        sourceChannel.close();
                    }
                    if (targetChannel != null) {
                        targetChannel.close();
                    }
                } catch (IOException e) {
                    // A failure while closing is only printed and does not change the result.
                    e.printStackTrace();
                }
            }
            return false;
        } else {
            log.warn("Unable to copy file {} to {}. File does not exist.", sourceFile.getAbsolutePath(), Directories.USBDISK);
            return false;
        }
    }
}
