/*
 * Asks the user, through a two-button dialog, whether to install a given software version, and on
 * confirmation asks the telemetry daemon over XML-RPC to start the update.
 * notifySoftwareUpdateRequested checks the shared static prompt dialog before doing anything,
 * showUpdateDialog builds that dialog on the Swing event thread, and each of its buttons disposes
 * it. Each shown dialog gets a daemon timer that disposes it if it is still visible after 120000
 * ms. A failed start is reported in a separate OK-only dialog, also held in static state.
 */
package com.dorsatix.ui.urcap.gui;

import com.dorsatix.application.ApplicationSettings;
import com.dorsatix.infrastructure.IoT.TelemetryXmlRpcDaemonInterface;
import com.dorsatix.ui.urcap.gui.telemetry.OptionsMessageDialogBuilder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.apache.xmlrpc.XmlRpcException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteSoftwareUpdateRequest {

    /**
     * The version string goes into the bundle message, the log line and the daemon call.
     */
    private String newVersion;
    /**
     * Static, so the pending-request check covers every instance: a new request is refused while
     * this dialog is visible.
     */
    private static JDialog messageDialog = null;
    private static JDialog infoDialogBeingShown = null;
    private TelemetryXmlRpcDaemonInterface daemonInterface = TelemetryXmlRpcDaemonInterface.getInstance();

    private final static Logger LOGGER = LoggerFactory.getLogger(RemoteSoftwareUpdateRequest.class);
    ResourceBundle bundle;
    
    public RemoteSoftwareUpdateRequest(String newVersion) {
        this.newVersion = newVersion;
        this.bundle = ApplicationSettings.Instance().getBundle();
    }

    /**
     * Returns false without showing anything while a prompt is still visible. True means a prompt
     * was scheduled, not that the user agreed. A null or hidden dialog lets the request through.
     */
    public boolean notifySoftwareUpdateRequested() {
        
        //Check if ignore and return
        // if already a message dialog is being shown to the user, then ignore the new request
        if (messageDialog != null && messageDialog.isVisible()) {
            LOGGER.info("Software update request is already pending, ignoring the new request");
            return false;
        }

        showUpdateDialog();

        return true;
    }

    private void showUpdateDialog(){
        // The bundle pattern's {0} placeholder receives newVersion.
        MessageFormat formatter = new MessageFormat(bundle.getString("software.update.request"));
        final String message = formatter.format(new Object[] { newVersion });

        // The runnable runs later on the Swing event thread, so the dialog is built and shown
        // there after this method has already returned.
        SwingUtilities.invokeLater(new Thread(new Runnable() {

            @Override
            public void run() {
                OptionsMessageDialogBuilder optionsMessageDialogBuilder = new OptionsMessageDialogBuilder().setTextMessage(message)
                        .setTitle(bundle.getString("software.update"))
                        .setOption1Text(bundle.getString("software.update.now"))
                        .setOption2Text(bundle.getString("telemetry.dialogue.warning.button.cancel"))
                        .setOption1Listener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent actionEvent) {
                                // The prompt is disposed before the update starts, so it is gone
                                // while the daemon call runs on the event thread.
                                disposeDialog(messageDialog);
                                startSoftwareUpdate();
                            }
                        }).setOption2Listener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent actionEvent) {
                                disposeDialog(messageDialog);
                            }
                        });

                // Assigned before the dialog is shown, so the pending check in
                // notifySoftwareUpdateRequested sees this dialog.
                messageDialog = optionsMessageDialogBuilder.build();
                startDialogVisibilityTimer(messageDialog);
                messageDialog.setVisible(true);
            }
        }
        ));

    }

    private void disposeDialog(JDialog dialog) {
        if (dialog != null) {
            dialog.dispose();
            dialog = null;
        }
    }

    // Disposes the dialog if it is still visible after two minutes
    private void startDialogVisibilityTimer(final JDialog dialog) {
        // A daemon timer thread, so a pending timeout does not keep the JVM alive.
        Timer timer = new Timer(true);

        // The user has two minutes to respond to the request for software update
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                LOGGER.debug("Checking if request is still pending");
                if (dialog != null && dialog.isVisible()) {
                    LOGGER.debug("User did not respond to the request. Request timed out");
                    timer.cancel();
                    disposeDialog(dialog);
                }
            }
        }, 120000);
    }

    private void startSoftwareUpdate(){

        LOGGER.info("Starting software update to version " + newVersion);
        try {
            daemonInterface.startSoftwareUpdate(newVersion);
        } catch (XmlRpcException e) {
            LOGGER.error("Failed to start software update ", e);
            showCloseableDialog(bundle.getString("software.update.failed.start") + e.getMessage(),
                    bundle.getString("software.update.failed"));
        }
    }

    private void showCloseableDialog(String message, String error) {

        // Disposes any earlier failure dialog, so only the newest one stays referenced.
        if (infoDialogBeingShown != null) {
            infoDialogBeingShown.dispose();
            infoDialogBeingShown = null;
        }

        // Built on a new plain thread rather than queued on the Swing event thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                OptionsMessageDialogBuilder optionsMessageDialogBuilder = new OptionsMessageDialogBuilder().setTextMessage(message)
                        .setTitle(error).setOption1Text(bundle.getString("ok.button"))
                        .setOption1Listener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent actionEvent) {
                                infoDialogBeingShown.dispose();
                                infoDialogBeingShown = null;
                            }
                        });

                infoDialogBeingShown = optionsMessageDialogBuilder.build();
                infoDialogBeingShown.setVisible(true);
                // The timer starts only after setVisible returns, so the 120000 ms count begins
                // from that point.
                startDialogVisibilityTimer(infoDialogBeingShown);
            }
        }

        ).start();
    }

}
