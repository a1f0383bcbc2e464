package com.dorsatix.ui.urcap.gui;

import com.dorsatix.infrastructure.IoT.TelemetryXmlRpcDaemonInterface;
import com.dorsatix.ui.urcap.gui.telemetry.OptionsMessageDialogBuilder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.apache.xmlrpc.XmlRpcException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteSoftwareUpdateRequest {

    private String newVersion;
    private static JDialog messageDialog;
    private static JDialog infoDialogBeingShown;

    private TelemetryXmlRpcDaemonInterface daemonInterface = TelemetryXmlRpcDaemonInterface.getInstance();

    private static final Logger LOGGER = LoggerFactory.getLogger(RemoteSoftwareUpdateRequest.class);

    public RemoteSoftwareUpdateRequest(String newVersion) {
        this.newVersion = newVersion;
    }

    public boolean notifySoftwareUpdateRequested() {
        // if already a message dialog is being shown to the user, then ignore the new request
        if (null != messageDialog && messageDialog.isVisible()) {
            LOGGER.info("Software update request is already pending, ignoring the new request");
            return false;
        }

        showUpdateDialog();

        return true;
    }

    private void showUpdateDialog() {
        String message = String.format("<html><p>Software update to version %s is being requested.<br>Remember to save any changes to loaded program and installation.</p></html>", newVersion);

        SwingUtilities.invokeLater(new Thread(new Runnable() {
            @Override
            public void run() {
                OptionsMessageDialogBuilder optionsMessageDialogBuilder = (new OptionsMessageDialogBuilder())
                        .setTextMessage(message)
                        .setTitle("Update Software")
                        .setOption1Text("Update Now")
                        .setOption2Text("Cancel")
                        .setOption1Listener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent actionEvent) {
                                disposeDialog(messageDialog);
                                startSoftwareUpdate();
                            }
                        })
                        .setOption2Listener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent actionEvent) {
                                disposeDialog(messageDialog);
                            }
                        });

                messageDialog = optionsMessageDialogBuilder.build();
                startDialogVisibilityTimer(messageDialog);
                messageDialog.setVisible(true);
            }
        }));
    }

    private void disposeDialog(JDialog dialog) {
        if (null != dialog) {
            dialog.dispose();
            dialog = null;
        }
    }

    private void startDialogVisibilityTimer(final JDialog dialog) {
        final Timer timer = new Timer(true);

        // The user has two minutes to respond to the request for software update
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                LOGGER.debug("Checking if request is still pending");
                if (null != dialog && dialog.isVisible()) {
                    LOGGER.debug("User did not respond to the request. Request timed out");
                    timer.cancel();
                    disposeDialog(dialog);
                }
            }
        }, 120000);
    }

    private void startSoftwareUpdate() {
        LOGGER.info("Starting software update to version " + newVersion);
        try {
            daemonInterface.startSoftwareUpdate(newVersion);
        } catch (XmlRpcException e) {
            LOGGER.error("Failed to start software update ", e);
            showCloseableDialog("Failed to start software update. " + e.getMessage(), "Software Update Failed");
        }
    }

    private void showCloseableDialog(final String message, final String title) {

        if (null != infoDialogBeingShown) {
            infoDialogBeingShown.dispose();
            infoDialogBeingShown = null;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                OptionsMessageDialogBuilder optionsMessageDialogBuilder = (new OptionsMessageDialogBuilder())
                        .setTextMessage(message)
                        .setTitle(title)
                        .setOption1Text("OK")
                        .setOption1Listener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent actionEvent) {
                                infoDialogBeingShown.dispose();
                                infoDialogBeingShown = null;
                            }
                        });

                infoDialogBeingShown = optionsMessageDialogBuilder.build();
                infoDialogBeingShown.setVisible(true);
                startDialogVisibilityTimer(infoDialogBeingShown);
            }
        }).start();
    }
}
