/*
 * Builds a small Swing row with a status label and a scaled-down export button, and exports the
 * files listed by a CopyableSource either to a USB disk or to a cloud blob. The button opens a
 * three-option dialog (USB, cloud, cancel), and the USB and cloud options are disabled if no USB
 * disk or no internet access is detected at that moment. Each export runs on a new background
 * thread. The thread gathers the source paths, zips them into a timestamped file under the
 * telemetry install folder, and then either copies that file to the USB directory or uploads it
 * through the daemon. The status label shows progress and then done or failed. The button starts
 * disabled and only becomes enabled when updateCopyToLogFileAvailable is called.
 */
package com.dorsatix.ui.urcap.gui.impl;

import com.dorsatix.application.ApplicationSettings;
import com.dorsatix.infrastructure.IoT.TelemetryXmlRpcDaemonInterface;
import com.dorsatix.infrastructure.IoT.UnknownResponseException;
import com.dorsatix.ui.urcap.gui.installers.InstallationFactory;
import com.dorsatix.ui.urcap.gui.telemetry.NetworkCheckHelper;
import com.dorsatix.ui.urcap.gui.telemetry.OptionsMessageDialogBuilder;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.xmlrpc.XmlRpcException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles exporting the log files to a USB disk or to UR Cloud
 */
public class CopyFilesToUSBUtility {
	/**
	 * Asked for its file paths again on every export, so each zip reflects the source at the
	 * moment the export starts.
	 */
	private final CopyableSource<String> source;
	private 		JButton		copyLogFileToDisk;
	private 		JLabel		copyLogFileStatusLabel;
	private final ResourceBundle bundle;
	private final JPanel copyLogFilePanel;
	private static final Logger LOGGER = LoggerFactory.getLogger(CopyFilesToUSBUtility.class.getName());
	/**
	 * Holds the dialog most recently built by showCopyLogsDialog, so the option listeners can
	 * dispose it; each opening replaces it.
	 */
	private JDialog messageDialog;

	/**
	 * Path prefix without an extension; getZipFileName appends the robot serial, a timestamp and
	 * ".zip". It is evaluated once, when the instance is created.
	 */
	private final String MYUR_ZIPPED_LOG_FILE_NAME = InstallationFactory.getTelemetryInstaller().getTelemetryInstallFolder() + "myurcap_logs";
	private TelemetryXmlRpcDaemonInterface daemonInterface = TelemetryXmlRpcDaemonInterface.getInstance();

	public CopyFilesToUSBUtility(CopyableSource<String> exportableSource) {
		source = exportableSource;
		// The bundle must be loaded before createCopyLogFileBtn runs, because the button text is
		// read from it.
		bundle = ApplicationSettings.Instance().getBundle();
		copyLogFilePanel = new JPanel(new BorderLayout());
		copyLogFilePanel.add(createCopyLogFileBtn(), BorderLayout.CENTER);
	}

	public JPanel getViewPanel(){
		return copyLogFilePanel;
	}

	/**
	 * Creates a button to copy log files to usb
	 */
	private Box createCopyLogFileBtn() {

		Box box = Box.createHorizontalBox();
		box.setAlignmentX(Component.LEFT_ALIGNMENT);
		box.setMinimumSize(new Dimension(800, 40));
		copyLogFileToDisk = new JButton(bundle.getString("telemetry.logs.button.copy"));
		copyLogFileToDisk.setAlignmentX(Component.RIGHT_ALIGNMENT);
		final Font f = copyLogFileToDisk.getFont();
		double scale = 0.7;
		// Shrinks the font to 70% and truncates, e.g. a 13-point font becomes (int) 9.1 = 9
		// points.
		copyLogFileToDisk.setFont(new Font(f.getName(), f.getStyle(), (int) (f.getSize() * scale)));
		copyLogFileToDisk.setSize(new Dimension((int)(copyLogFileToDisk.getSize().width  * scale), (int) (copyLogFileToDisk.getSize().height * scale)));
		// Stays disabled until updateCopyToLogFileAvailable finds a USB disk or internet access.
		copyLogFileToDisk.setEnabled(false);
		copyLogFileToDisk.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showCopyLogsDialog();
			}
		});

		copyLogFileStatusLabel = new JLabel("");
		// The leading glue pushes the label and the button to the right end of the row.
		box.add(Box.createHorizontalGlue());
		box.add(copyLogFileStatusLabel);
		box.add(createHorizontalSpacing(2));
		box.add(copyLogFileToDisk);
		return box;
	}

	private void showCopyLogsDialog() {
		final OptionsMessageDialogBuilder optionsMessageDialogBuilder = new OptionsMessageDialogBuilder()
				.setTitle(bundle.getString("export.logs"))
				.setTextMessage(bundle.getString("export.how.to.get.logs"))
				.setOption1Text(bundle.getString("export.usb"))
				.setOption2Text(bundle.getString("export.cloud"))
				.setOption3Text(bundle.getString("remote_control.password.cancel"))
				.setOption1Listener(new ActionListener() {
					@Override
					public void actionPerformed(final ActionEvent e) {
						onCopyLogClick();
						// The dialog is disposed right after onCopyLogClick returns, which happens
						// at once because the copy runs on its own thread.
						messageDialog.dispose();				}
				})
				.setOption2Listener(new ActionListener() {
					@Override
					public void actionPerformed(final ActionEvent e) {
						onSendToCloudClick();
						messageDialog.dispose();
					}
				}).setOption3Listener(new ActionListener() {
					@Override
					public void actionPerformed(final ActionEvent e) {
						messageDialog.dispose();
					}
				});

		// Availability is checked once, when the dialog opens, and is not refreshed while the
		// dialog stays open.
		if (!NetworkCheckHelper.hasInternetAccess()) {
			optionsMessageDialogBuilder.setOption2Enabled(false);
		}
		if (!Directories.isUSBAttached()) {
			optionsMessageDialogBuilder.setOption1Enabled(false);
		}

		// Must be assigned before the dialog is shown, since every option listener disposes the
		// dialog through this field.
		messageDialog = optionsMessageDialogBuilder.build();
		messageDialog.setVisible(true);
	}

	private Component createHorizontalSpacing(final int space) {
		return Box.createRigidArea(new Dimension(space, 0));
	}

	public void onCopyLogClick() {
		// The "copying" text is set on the calling thread; the final done/failed text is set later
		// from the worker thread.
		setCopyLogFileStatusLabel(bundle.getString("export.cloud.copying"));
		new Thread(new Runnable() {
			@Override
			public void run() {
				// False if the USB directory is not writable, zipping fails, or the copy to USB
				// fails.
				boolean success = copyFilesToUSB();
				setCopyLogFileStatusLabel(success ? bundle.getString("done"): bundle.getString("failed"));
			}
		}).start();
	}

	private void onSendToCloudClick() {
		setCopyLogFileStatusLabel(bundle.getString("export.cloud.sending"));
		new Thread(new Runnable() {
			@Override
			public void run() {
				String zipFileAbsPath = getZipFileName();
				// If zipping fails, nothing is uploaded and the status ends as failed.
				boolean isZipCreated = createZippedFile(zipFileAbsPath, source.gatherSource());
				if (!isZipCreated) {
                    setCopyLogFileStatusLabel(bundle.getString("failed"));
                    return;
				}

				boolean success = false;
				File zipFile = new File(zipFileAbsPath);
				String sasUrl = null;

				try {
					// Only the zip's bare file name is sent to get an upload link; the full local
					// path is then passed to the daemon for the upload itself.
					sasUrl = ApplicationSettings.Instance().getUploadLinkForFile(zipFile.getName());
					success = daemonInterface.uploadURCapLogsToBlob(sasUrl, zipFileAbsPath);
				} catch (XmlRpcException | UnknownResponseException e) {
					LOGGER.error("Failed to send logs to UR Cloud {} ", sasUrl, e);
				} finally {
                    setCopyLogFileStatusLabel(success ? bundle.getString("done") : bundle.getString("failed"));
					try {
						Files.delete(new File(zipFileAbsPath).toPath());
					} catch (IOException e) {
						LOGGER.debug("Failed to delete the zip file {}. {}", zipFileAbsPath, e);
					}
				}
			}
		}).start();
	}

	/**
	 * Copies log files to directory path mentioned in Directories.USBDISK
	 */
	private boolean copyFilesToUSB() {
		LOGGER.info("Copying files to {}", Directories.USBDISK);
		// Writability is checked before anything is zipped, so no local zip is created when the
		// USB disk cannot take it.
		if (!ExportFileUtility.canWriteToUSB()) {
			LOGGER.error("Cannot write to {}.", Directories.USBDISK);
			return false;
		}
		ArrayList<String> sourceList = source.gatherSource();
		String zipFileAbsPath = getZipFileName();

        // && short-circuits, so the copy is skipped when zipping fails. After a successful copy,
        // copyFile deletes the local zip.
        return createZippedFile(zipFileAbsPath, sourceList) && ExportFileUtility.copyFile(new File(zipFileAbsPath));
	}

	private String getZipFileName() {
		// Names look like <prefix>_<serial>_yyyy-MM-dd_HH-mm-ss.zip. Two exports in the same
		// second get the same name, and the second one overwrites the first.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'_'HH-mm-ss");
		return MYUR_ZIPPED_LOG_FILE_NAME + "_"
				+ ApplicationSettings.Instance().getRobotSerialNumber()
				+ "_" + formatter.format(System.currentTimeMillis()) + ".zip";
	}

	/**
	 * Writes one entry per source path, named by the file name alone with no directories and with
	 * ".log" turned into ".txt". An empty list gives a zip with no entries and returns true. Any
	 * missing source file returns false. A duplicate entry name (two sources with the same base
	 * name) makes ZipOutputStream throw a ZipException, which is caught as an IOException and also
	 * returns false.
	 */
	private boolean createZippedFile(String zipfileAbsolutePath, ArrayList<String> sourceList) {
		try {
			final FileOutputStream fos = new FileOutputStream(zipfileAbsolutePath);
			final ZipOutputStream zipOut = new ZipOutputStream(fos);
			for (String srcFile : sourceList) {
				File fileToZip = new File(srcFile);
				FileInputStream fis = new FileInputStream(fileToZip);
				final ZipEntry zipEntry = new ZipEntry(changeLogFileExtensionToTxt(fileToZip.getName()));
				zipOut.putNextEntry(zipEntry);

				final byte[] bytes = new byte[1024];
				int length;
				// read returns -1 only at end of stream, so the loop copies each file in chunks of
				// up to 1024 bytes.
				while ((length = fis.read(bytes)) >= 0) {
					zipOut.write(bytes, 0, length);
				}

				fis.close();
			}
			// Closing the zip stream writes the central directory; without it the archive would
			// not be readable.
			zipOut.close();
			fos.close();

			return true;
		} catch (final FileNotFoundException e) {
			LOGGER.error("Unable to locate the log file source. {}", e);

		} catch (final IOException e) {
			LOGGER.error("Unable to create the zip file. {}", e);
		}

		return false;
	}

	/**
	 * Sets the text to copyLogFileStatusLabel
	 */
	public void setCopyLogFileStatusLabel(final String text) {
		copyLogFileStatusLabel.setText(text);
	}

	private String changeLogFileExtensionToTxt(String fileName) {
		// Replaces every occurrence, not only the extension, e.g. "app.logger.log" becomes
		// "app.txtger.txt".
		return fileName.replace(".log", ".txt");
	}

	public void updateCopyToLogFileAvailable() {
		// Enabled when either destination is available, even though the dialog may then disable
		// one of the two options.
		copyLogFileToDisk.setEnabled(ExportFileUtility.isLogDestinationAvailable());
	}
}
