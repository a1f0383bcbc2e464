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
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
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

    private final CopyableSource<String> source;

    private JButton copyLogFileToDisk;

    private JLabel copyLogFileStatusLabel;

    private final ResourceBundle bundle;

    private final JPanel copyLogFilePanel;

    private static final Logger LOGGER = LoggerFactory.getLogger(CopyFilesToUSBUtility.class.getName());

    private JDialog messageDialog;
    final private String MYUR_ZIPPED_LOG_FILE_NAME = InstallationFactory.getTelemetryInstaller().getTelemetryInstallFolder() + "myurcap_logs";
    private TelemetryXmlRpcDaemonInterface daemonInterface;

    public CopyFilesToUSBUtility(CopyableSource<String> exportableSource) {
        daemonInterface = TelemetryXmlRpcDaemonInterface.getInstance();
        source = exportableSource;

        bundle = ResourceBundle.getBundle("ui/MessageBundle", Locale.getDefault(), CopyFilesToUSBUtility.class.getClassLoader());

        copyLogFilePanel = new JPanel(new BorderLayout());
        copyLogFilePanel.add(createCopyLogFileBtn(), BorderLayout.CENTER);
    }

    public JPanel getViewPanel() {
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

        Font font = copyLogFileToDisk.getFont();
        double scale = 0.7;
        copyLogFileToDisk.setFont(new Font(font.getName(), font.getStyle(), (int) (font.getSize() * scale)));
        copyLogFileToDisk.setSize(new Dimension((int) (copyLogFileToDisk.getSize().width * scale), (int) (copyLogFileToDisk.getSize().height * scale)));
        copyLogFileToDisk.setEnabled(false);

        copyLogFileToDisk.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                showCopyLogsDialog();

            }
        });

        copyLogFileStatusLabel = new JLabel("");

        box.add(Box.createHorizontalGlue());
        box.add(copyLogFileStatusLabel);
        box.add(createHorizontalSpacing(2));
        box.add(copyLogFileToDisk);

        return box;
    }

    private void showCopyLogsDialog() {
        OptionsMessageDialogBuilder optionsMessageDialogBuilder = new OptionsMessageDialogBuilder()
                                        .setTitle("Export URCap Logs")
                                        .setTextMessage("Select how you want to get the URCap logs.")
                                        .setOption1Text("Copy to USB disk")
                                        .setOption2Text("Send to UR Cloud")
                                        .setOption3Text("Cancel")
                                        .setOption1Listener(new ActionListener() {
                                            @Override
                                            public void actionPerformed(ActionEvent e) {
                                                onCopyLogClick();
                                                messageDialog.dispose();
                                            }
                                        })
                                        .setOption2Listener(new ActionListener() {
                                            @Override
                                            public void actionPerformed(ActionEvent e) {
                                                onSendToCloudClick();
                                                messageDialog.dispose();
                                            }
                                        })
                                        .setOption3Listener(new ActionListener() {
                                            @Override
                                            public void actionPerformed(ActionEvent e) {
                                                messageDialog.dispose();
                                            }
                                        });


        if(!NetworkCheckHelper.hasInternetAccess()) {
            optionsMessageDialogBuilder.setOption2Enabled(false);
        }

        if (!Directories.isUSBAttached()) {
            optionsMessageDialogBuilder.setOption1Enabled(false);
        }
        messageDialog = optionsMessageDialogBuilder.build();

        messageDialog.setVisible(true);
    }

    private Component createHorizontalSpacing(int space) {
        return Box.createRigidArea(new Dimension(space, 0));
    }

    public void onCopyLogClick() {

        setCopyLogFileStatusLabel("Copying...");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = copyFilesToUSB();
                setCopyLogFileStatusLabel(success ? "Done" : "Failed");
            }
        });
        thread.start();
    }

    private void onSendToCloudClick() {

        setCopyLogFileStatusLabel("Sending...");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String zipFileAbsPath = getZipFileName();

                boolean isZipCreated = createZippedFile(zipFileAbsPath, source.gatherSource());

                if(!isZipCreated){
                    setCopyLogFileStatusLabel("Failed");
                    return;
                }

                boolean success = false;

                final File zipFile = new File(zipFileAbsPath);
                try {

                    String sasUrl = ApplicationSettings.Instance().getUploadLinkForFile(zipFile.getName());
                    success = daemonInterface.uploadURCapLogsToBlob(sasUrl, zipFileAbsPath);

                } catch (XmlRpcException e) {
                    LOGGER.error("Failed to send logs to UR Cloud. ", e);
                } catch (UnknownResponseException e) {
                    LOGGER.error("Failed to send logs to UR Cloud. ", e);
                }finally {
                    setCopyLogFileStatusLabel(success ? "Done" : "Failed");
                    try {
                        Files.delete(new File(zipFileAbsPath).toPath());
                    } catch (IOException e) {
                        LOGGER.debug("Failed to delete the zip file {}. {}", zipFileAbsPath, e);
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Copies log files to directory path mentioned in Directories.USBDISK
     */
    private boolean copyFilesToUSB() {
        LOGGER.info("Copying files to {}", Directories.USBDISK);
        if (!canWriteToUSB()) {
            LOGGER.error("Cannot write to {}.", Directories.USBDISK);
            return false;
        }

        ArrayList<String> sourceList = source.gatherSource();
        String zipFileAbsPath = getZipFileName();

        return createZippedFile(zipFileAbsPath, sourceList) && copyFile(new File(zipFileAbsPath));
    }

    private String getZipFileName() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'_'HH-mm-ss");
        return MYUR_ZIPPED_LOG_FILE_NAME + "_" + formatter.format(System.currentTimeMillis()) + ".zip";
    }

    private boolean createZippedFile(String zipfileAbsolutePath, ArrayList<String> sourceList) {
        try {
            FileOutputStream fos = new FileOutputStream(zipfileAbsolutePath);
            ZipOutputStream zipOut = new ZipOutputStream(fos);
            for (String srcFile : sourceList) {
                File fileToZip = new File(srcFile);
                FileInputStream fis = new FileInputStream(fileToZip);
                ZipEntry zipEntry = new ZipEntry(changeLogFileExtensionToTxt(fileToZip.getName()));
                zipOut.putNextEntry(zipEntry);

                int length;
                byte[] bytes = new byte[1024];
                while ((length = fis.read(bytes)) >= 0) {
                    zipOut.write(bytes, 0, length);
                }
                fis.close();
            }
            zipOut.close();
            fos.close();
            return true;
        } catch (FileNotFoundException e) {
            LOGGER.error("Unable to locate the log file source. {}", e);
        } catch (IOException e) {
            LOGGER.error("Unable to create the zip file. {}", e);
        }
        return false;
    }

    private boolean canWriteToUSB() {
        File usbDirectory = new File(Directories.USBDISK);
        return usbDirectory.canWrite();
    }

    /**
     * Copies the file to the USB disk. The source file is deleted afterwards.
     *
     * @param sourceFile source path
     * @return true if successfully copied the file.
     */
    private boolean copyFile(File sourceFile) {
        if (sourceFile.exists() && (!sourceFile.isDirectory())) {

            String targetFilePath = Directories.USBDISK + File.separator + sourceFile.getName();
            File targetFile = new File(targetFilePath);

            FileChannel sourceChannel = null;
            FileChannel targetChannel = null;

            try {
                sourceChannel = new FileInputStream(sourceFile).getChannel();
                targetChannel = new FileOutputStream(targetFile).getChannel();
                targetChannel.transferFrom(sourceChannel, 0, sourceChannel.size());
            } catch (IOException e) {
                LOGGER.warn("Unable to copy file {} to {}. {}", sourceFile.getName(), targetFile.getName(), e);
                return false;
            } finally {
                try {
                    Files.delete(sourceFile.toPath());
                    if (sourceChannel != null) {
                        sourceChannel.close();
                    }
                    if (targetChannel != null) {
                        targetChannel.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return true;
        }

        LOGGER.warn("Unable to copy file {} to {}. File does not exist.", sourceFile.getAbsolutePath(), Directories.USBDISK);
        return false;
    }

    /**
     * Sets the text to copyLogFileStatusLabel
     */
    public void setCopyLogFileStatusLabel(String text) {
        copyLogFileStatusLabel.setText(text);
    }

    private String changeLogFileExtensionToTxt(String fileName) {
        return fileName.replace(".log", ".txt");
    }

    /**
     * Checks if the destination to copy the log is available
     * @return true if log copy destination is available
     */
    private boolean isLogDestinationAvailable() {
        return Directories.isUSBAttached() || NetworkCheckHelper.hasInternetAccess();
    }

    public void updateCopyToLogFileAvailable(){

        copyLogFileToDisk.setEnabled(isLogDestinationAvailable());
    }
}
