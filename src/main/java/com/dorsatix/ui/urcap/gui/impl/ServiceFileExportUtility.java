/*
 * Shows the same kind of button row, but here the daemon produces the service file instead of this
 * code zipping files itself. For USB, the daemon generates a named zip in the service folder, and
 * ExportFileUtility.copyFile then moves it to the disk. For the cloud, a single daemon call
 * generates and uploads the file. Each export disables the button and sets
 * serviceFileGenerationInProgress while its worker thread runs, and updateCopyToLogFileAvailable
 * keeps the button disabled until the flag clears. Daemon error codes are mapped to localized text
 * and shown in a closeable dialog.
 */
package com.dorsatix.ui.urcap.gui.impl;

import com.dorsatix.application.ApplicationSettings;
import com.dorsatix.infrastructure.IoT.TelemetryXmlRpcDaemonInterface;
import com.dorsatix.infrastructure.IoT.UnknownResponseException;
import com.dorsatix.ui.urcap.gui.telemetry.NetworkCheckHelper;
import com.dorsatix.ui.urcap.gui.telemetry.OptionsMessageDialogBuilder;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.xmlrpc.XmlRpcException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceFileExportUtility {

	private static final Logger LOGGER = LoggerFactory.getLogger(ServiceFileExportUtility.class.getName());
	/**
	 * Static, so all instances share one reference to the last info dialog shown; an earlier one
	 * is no longer tracked once it is replaced.
	 */
	private static JDialog infoDialogBeingShown;

	private final ResourceBundle bundle;
	private final JPanel serviceFileExportPanel;
	private final TelemetryXmlRpcDaemonInterface daemonInterface = TelemetryXmlRpcDaemonInterface.getInstance();

	private JButton 	copyServiceFileToDisk;
	private JLabel 		copyServiceFileStatusLabel;
	private JDialog 	messageDialog;

	/**
	 * Written by worker threads and read by updateCopyToLogFileAvailable to block re-enabling the
	 * button during an export.
	 */
	private boolean serviceFileGenerationInProgress;


	public ServiceFileExportUtility() {
		bundle = ApplicationSettings.Instance().getBundle();
		serviceFileExportPanel = new JPanel(new BorderLayout());
		serviceFileExportPanel.add(createExportServiceFileBtn(), BorderLayout.CENTER);
	}

	public JPanel getViewPanel(){
		return serviceFileExportPanel;
	}

	private Box createExportServiceFileBtn() {

		Box box = Box.createHorizontalBox();
		box.setAlignmentX(Component.LEFT_ALIGNMENT);
		box.setMinimumSize(new Dimension(800, 40));
		copyServiceFileToDisk = new JButton(bundle.getString("export.service.file"));
		copyServiceFileToDisk.setAlignmentX(Component.RIGHT_ALIGNMENT);
		final Font f = copyServiceFileToDisk.getFont();
		double scale = 0.7;
		copyServiceFileToDisk.setFont(new Font(f.getName(), f.getStyle(), (int) (f.getSize() * scale)));
		copyServiceFileToDisk.setSize(new Dimension((int)(copyServiceFileToDisk.getSize().width  * scale), (int) (copyServiceFileToDisk.getSize().height * scale)));
		copyServiceFileToDisk.setEnabled(false);
		copyServiceFileToDisk.addActionListener(e -> showExportServiceFileDialog());

		copyServiceFileStatusLabel = new JLabel("");
		box.add(Box.createHorizontalGlue());
		box.add(copyServiceFileStatusLabel);
		box.add(createHorizontalSpacing(2));
		box.add(copyServiceFileToDisk);
		return box;
	}

	private void showExportServiceFileDialog() {
		final OptionsMessageDialogBuilder optionsMessageDialogBuilder = new OptionsMessageDialogBuilder()
				.setTitle(bundle.getString("export.service.file"))
				.setTextMessage(bundle.getString("export.how.to.get.service.file"))
				.setOption1Text(bundle.getString("export.usb"))
				.setOption2Text(bundle.getString("export.cloud"))
				.setOption3Text(bundle.getString("remote_control.password.cancel"))
				.setOption1Listener(e -> {
					onExportServiceFileClick();
					messageDialog.dispose();
				})
				.setOption2Listener(e -> {
					onSendToCloudClick();
					messageDialog.dispose();
				}).setOption3Listener(e -> messageDialog.dispose());

		if (!NetworkCheckHelper.hasInternetAccess()) {
			optionsMessageDialogBuilder.setOption2Enabled(false);
		}
		if (!Directories.isUSBAttached()) {
			optionsMessageDialogBuilder.setOption1Enabled(false);
		}

		messageDialog = optionsMessageDialogBuilder.build();
		messageDialog.setVisible(true);
	}

	private Component createHorizontalSpacing(final int space) {
		return Box.createRigidArea(new Dimension(space, 0));
	}

	public void onExportServiceFileClick() {
		LOGGER.info("Copying files to {}", Directories.USBDISK);
		// This check runs on the calling thread before the button is disabled; on failure the
		// error is only logged, and the label and button are left unchanged.
		if (!ExportFileUtility.canWriteToUSB()) {
			LOGGER.error("Cannot write to {}.", Directories.USBDISK);
			return;
		}
		copyServiceFileToDisk.setEnabled(false);
		String zipFileName = ExportFileUtility.getServiceFileZipName();
		setCopyLogFileStatusLabel(bundle.getString("export.cloud.copying"));
		new Thread(() -> {
			boolean success = false;
			try {
				serviceFileGenerationInProgress = true;
				// The copy below is attempted even if the daemon returns false. If the file is
				// then missing, copyFile fails and the USB error dialog is shown.
				success = daemonInterface.generateServiceFileForUSB(zipFileName);
				// The path is the service folder plus the same base name sent to the daemon plus
				// ".zip", so both sides must agree on the name.
				if (!ExportFileUtility.copyFile(new File(ExportFileUtility.MYUR_ZIPPED_SERVICE_FILE_PATH + zipFileName +".zip"))) {

					LOGGER.error("Failed to copy service file to the USB device");
					success = false;
					showCloseableDialog(bundle.getString("export.service.error.usb.copy.space"), bundle.getString("export.service.file"));
				}
			} catch (XmlRpcException | UnknownResponseException e) {
				LOGGER.error("Failed to generate service file. {}", e);
				showCloseableDialog(getErrorMessage(e.getMessage()), bundle.getString("export.service.file"));
			} finally {
				// The flag is cleared before the label changes, so the next update call may
				// re-enable the button.
				serviceFileGenerationInProgress = false;
				setCopyLogFileStatusLabel(success ? bundle.getString("done"): bundle.getString("failed"));
			}
		}).start();
	}

	private void onSendToCloudClick() {
		copyServiceFileToDisk.setEnabled(false);
		setCopyLogFileStatusLabel(bundle.getString("export.cloud.sending"));
		new Thread(() -> {

			boolean success = false;
            try {
				serviceFileGenerationInProgress = true;
				// A single daemon call covers both generating and uploading, so no local file is
				// handled here.
				success = daemonInterface.uploadServiceFileToBlob();
            } catch (XmlRpcException | UnknownResponseException e) {
				LOGGER.error("Failed to send service file to UR Cloud. {}", e);
				showCloseableDialog(getErrorMessage(e.getMessage()), bundle.getString("export.service.file"));
			} finally {
				serviceFileGenerationInProgress = false;
				setCopyLogFileStatusLabel(success ? bundle.getString("done") : bundle.getString("failed"));
			}
		}).start();
	}

	private String getErrorMessage(String message){
		// Checks run in order, so the first code found wins; a message containing both
		// INSUFFICIENT_DISK_SPACE and ROBOT_NOT_MOVING maps to the disk-space text. Unknown
		// messages are shown as they are.
		if (message.contains("INSUFFICIENT_DISK_SPACE")) {
			return bundle.getString("export.service.error.disk.space");
		}else if(message.contains("ROBOT_NOT_MOVING")){
			return bundle.getString("export.service.error.robot.not.moving");
		}else if(message.contains("RTDE_DATA_EXTRACTION_FAILED")){
			return bundle.getString("export.service.error.rtde");
		} else {
			return message;
		}
	}

	private void showCloseableDialog(String message, String title) {
		// Building and showing the dialog on a separate thread means the calling worker does not
		// wait on it and goes on to update the status label.
		new Thread(() -> {
			final OptionsMessageDialogBuilder optionsMessageDialogBuilder = new OptionsMessageDialogBuilder()
					.setTextMessage(message)
					.setTitle(title)
					.setOption1Text(bundle.getString("ok.button"))
					.setOption1Listener(actionEvent -> disposeInfoDialog());

			// Replaces any earlier reference; OK disposes only the dialog stored here at the time
			// it is pressed.
			infoDialogBeingShown = optionsMessageDialogBuilder.build();
			infoDialogBeingShown.setVisible(true);

		}).start();
	}

	private void disposeInfoDialog() {
		if (infoDialogBeingShown != null) {
			infoDialogBeingShown.dispose();
			infoDialogBeingShown = null;
		}
	}

	public void setCopyLogFileStatusLabel(final String text) {
		copyServiceFileStatusLabel.setText(text);
	}

	public void updateCopyToLogFileAvailable() {
		// While an export is running, the button stays disabled whatever the destinations are.
		if (serviceFileGenerationInProgress){
            copyServiceFileToDisk.setEnabled(false);
            return;
        }
        copyServiceFileToDisk.setEnabled(ExportFileUtility.isLogDestinationAvailable());
	}
}
