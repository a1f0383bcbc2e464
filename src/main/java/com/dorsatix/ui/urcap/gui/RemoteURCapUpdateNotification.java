/*
 * Shows the dialogs around updating this URCap: an offer to download a newer version, a "no
 * update" notice, and progress or result notices for a background download of the new jar. Callers
 * either pass a version to notifyUpdateURCap (an empty string means no update) or use the
 * check-for-updates button, whose listener asks an update API and reads canUpdate and
 * latestUrCapVersion from its JSON answer. The static state is shared by all callers.
 * messageDialog holds the single offer dialog and blocks new offers while it is set.
 * infoDialogBeingShown holds the single notice, which is replaced each time a new one is shown.
 * The offer's buttons write the ignore-update preference: remind-later clears it, dismiss sets it,
 * and download sets it on success or clears it on failure.
 */
package com.dorsatix.ui.urcap.gui;

import com.dorsatix.application.ApplicationSettings;
import com.dorsatix.infrastructure.services.DashboardServerService;
import com.dorsatix.ui.urcap.gui.impl.Directories;
import com.dorsatix.ui.urcap.gui.telemetry.OptionsMessageDialogBuilder;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import lombok.extern.slf4j.Slf4j;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpStatus;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

@Slf4j
public class RemoteURCapUpdateNotification {
    /**
     * Set by showUpdateDialog and cleared only by disposeDialog from the offer's buttons; while
     * non-null, notifyUpdateURCap drops further offers.
     */
    private static JDialog messageDialog;
    /**
     * At most one notice is tracked; showCloseableDialog disposes the previous one before building
     * the next.
     */
    private static JDialog infoDialogBeingShown;
    private static JButton checkForUpdatesButton;
    /**
     * Read once when the class loads; getCheckForUpdatesButton fetches its own copy, which shadows
     * this field inside that method.
     */
    private static ResourceBundle bundle = ApplicationSettings.Instance().getBundle();

    /**
     * Returns true when a dialog is scheduled and false when the request is dropped. An empty
     * version shows the "already latest" notice even while an offer is open, because the first
     * check blocks only non-empty versions.
     */
    public static boolean notifyUpdateURCap(String newVersion) {
        // if already a message dialog is being shown to the user, then ignore the new request
        if (messageDialog != null && !newVersion.isEmpty()) {
            log.info("Dialog already being shown");
            return false;
        }

        if (newVersion.isEmpty()) {
            //Show a dialog saying no update available
            showCloseableDialog(bundle.getString("update.already.latest"), bundle.getString("update.not.available"));
            return true;
        }

        // The ignore preference and the running-program check apply only to real offers, never to
        // the no-update notice above.
        if (ApplicationSettings.Instance().getIgnoreURCapUpdatePreference()) {
            log.info("Preference set to ignore any URCap update notification");
            return false;
        }

        //Dont show if robot is connected to the cloud and running a program
        if (connectedToCloudAndRunningProgram()) {
            log.info("Postponing the display of update notification as the robot is running a program");
            return false;
        }


        showUpdateDialog(newVersion);

        return true;
    }

    public static JButton getCheckForUpdatesButton() {
        ResourceBundle bundle = ApplicationSettings.Instance().getBundle();
        // The button is built once and cached, so the enabled state set below is computed only on
        // the first call.
        if (checkForUpdatesButton != null) {
            return checkForUpdatesButton;
        }
        checkForUpdatesButton = new JButton(bundle.getString("telemetry.updates.button"));
        checkForUpdatesButton.setSize(new Dimension(200, 40));

        Font font = checkForUpdatesButton.getFont();
        // Example: a 12-point font becomes (int)(12 * 0.7) = 8 points, and the 200x40 size becomes
        // 140x28.
        double scale = 0.7; // 70%
        checkForUpdatesButton.setFont(new Font(font.getName(), font.getStyle(), (int)(font.getSize() * scale)));
        checkForUpdatesButton.setSize(new Dimension((int) (checkForUpdatesButton.getSize().width * scale), (int) (checkForUpdatesButton.getSize().height * scale)));
        checkForUpdatesButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                checkForUpdate();
            }
        });

        checkForUpdatesButton.setEnabled(messageDialog == null || !messageDialog.isShowing());
        return checkForUpdatesButton;
    }

    /**
     * Runs on the thread that fires the button listener. A missing canUpdate or latestUrCapVersion
     * key makes get return null, and the NullPointerException from toString is caught below and
     * only logged, so the user sees no dialog.
     */
    private static void checkForUpdate() {
        CloseableHttpClient httpClient = HttpClients.createDefault();
        String URL = ApplicationSettings.Instance().getURCapUpdateAPIURL();
        System.out.println(URL);
        HttpGet request = new HttpGet(URL);

        try {
            CloseableHttpResponse response = httpClient.execute(request);
            HttpEntity entity = response.getEntity();
            // A response without a body ends the check silently.
            if (entity != null) {
                JSONParser jsonParser = new JSONParser();
                JSONObject jsonObject = (JSONObject)jsonParser.parse(new InputStreamReader(entity.getContent(), "UTF-8"));

                String canBeUpdated = jsonObject.get("canUpdate").toString();
                if (Boolean.parseBoolean(canBeUpdated)) {
                    String newVersion = jsonObject.get("latestUrCapVersion").toString();
                    // Uses the same name downloadURCap writes, so a finished earlier download is
                    // detected by the file existing; version 1.2.3 maps to
                    // update-myur-urcap-1.2.3.jar in the URCap directory.
                    File urcapFile = new File(Directories.urcapDir() + File.separator + "update-myur-urcap-" + newVersion + ".jar");
                    if (!urcapFile.exists()) {
                        showUpdateDialog(newVersion);
                    } else {
                        showCloseableDialog(bundle.getString("new.urcap.update.exists"), bundle.getString("new.urcap.download.exists"));
                    }
                } else {
                    //Show a dialog saying already running the latest version of URCap
                    showCloseableDialog(bundle.getString("update.already.latest"), bundle.getString("update.not.available"));
                }
            }

        } catch (Exception e) {
            log.error("Error checking for URCap update! ", e);
        } finally {
            try {
                httpClient.close(); // and its response
            } catch (IOException e) {
                log.warn("Unable to close the HTTP client", e);
            }
        }
    }

    /**
     * Returns true only when the service reports a connection and the program state contains
     * PLAYING or PAUSED. When there is no connection it returns false, so the offer is shown.
     */
    private static boolean connectedToCloudAndRunningProgram() {
        DashboardServerService dashboardServerService = new DashboardServerService();
        if (dashboardServerService.isConnected()) {
            String programState = dashboardServerService.getProgramState(); // PLAYING/PAUSED are program states, not robot modes
            if (programState.contains("PLAYING") || programState.contains("PAUSED")) {
                return true;
            }
        } else {
            log.info("Robot is not connected to the cloud");
        }
        return false;
    }

    /**
     * newVersion is substituted as argument 0 of the bundle pattern. The Thread object passed to
     * invokeLater is used only as a Runnable and is never started, so the dialog is built on the
     * Swing event thread.
     */
    private static void showUpdateDialog(String newVersion) {
        MessageFormat formatter = new MessageFormat(bundle.getString("new.urcap.message"));
        String message = formatter.format(new Object[]{newVersion});

        SwingUtilities.invokeLater(new Thread(new Runnable() {
            @Override
            public void run() {
                OptionsMessageDialogBuilder optionsMessageDialogBuilder = new OptionsMessageDialogBuilder()
                        .setTextMessage(message)
                        .setTitle(bundle.getString("new.urcap.title"))
                        .setOption1Text(bundle.getString("new.urcap.download.install"))
                        .setOption2Text(bundle.getString("new.urcap.remind.later"))
                        .setOption3Text(bundle.getString("new.urcap.dismiss"))
                        .setOption1Listener(new ActionListener() {
                    public void actionPerformed(ActionEvent actionEvent) {
                        // Disposing first clears messageDialog, so a new offer can appear while
                        // the download runs.
                        disposeDialog();
                        downloadURCap(newVersion);
                    }
                })
                .setOption2Listener(new ActionListener() {
                    public void actionPerformed(ActionEvent actionEvent) {
                        // Remind-later keeps offers enabled, while dismiss turns them off.
                        setPreferenceToIgnoreUpdate(false);
                        disposeDialog();
                    }
                })
                .setOption3Listener(new ActionListener() {
                    public void actionPerformed(ActionEvent actionEvent) {
                        setPreferenceToIgnoreUpdate(true);
                        disposeDialog();
                    }
                });
                messageDialog = optionsMessageDialogBuilder.build();
                messageDialog.setVisible(true);
            }
        }));

    }

    /**
     * The file path is fixed on the calling thread, and the transfer runs on a new thread so the
     * button handler returns at once. On any exception the partial jar is deleted and offers are
     * re-enabled.
     */
    private static void downloadURCap(String newVersion) {
        String url = ApplicationSettings.Instance().downloadURCapAPIURL(newVersion);
        log.info("Downloading URCap update from URL: " + url);
        File urcapFile = new File(Directories.urcapDir() + File.separator + "update-myur-urcap-" + newVersion + ".jar");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    doDownload(urcapFile, url);
                    setPreferenceToIgnoreUpdate(true);
                    if (infoDialogBeingShown != null) {
                        infoDialogBeingShown.dispose();
                        infoDialogBeingShown = null;
                    }
                    showCloseableDialog(bundle.getString("new.urcap.update.success"), bundle.getString("success"));

                } catch (Exception e) {
                    log.error("Error Downloading URCap update! ", e);
                    urcapFile.delete(); // a partial jar is no update
                    setPreferenceToIgnoreUpdate(false);
                    showCloseableDialog(bundle.getString("new.urcap.update.error"), bundle.getString("error"));
                }

            }
        }).start();
    }

    /**
     * A non-200 status throws before the file is opened, so no file is created, and the "download
     * started" notice appears only after that check passes. A response without a body writes
     * nothing, yet the caller still reports success.
     */
    private static void doDownload(File urcapFile, String url) throws IOException {
        CloseableHttpClient client = HttpClients.createDefault();
        try (CloseableHttpResponse response = client.execute(new HttpGet(url))) {
            if (response.getCode() != HttpStatus.SC_OK) {
                throw new IOException("The update server answered " + response.getCode());
            }
            showCloseableDialog(bundle.getString("new.urcap.download"), bundle.getString("new.urcap.download.started"));
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                try (FileOutputStream outstream = new FileOutputStream(urcapFile)) {
                    entity.writeTo(outstream);
                }
            }
        } finally {
            client.close();
        }
    }

    /**
     * The previous notice is disposed on the caller's thread, and the new one is built and shown
     * on a fresh plain thread.
     */
    private static void showCloseableDialog(String message, String title) {
        if (infoDialogBeingShown != null) {
            infoDialogBeingShown.dispose();
            infoDialogBeingShown = null;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                OptionsMessageDialogBuilder optionsMessageDialogBuilder = new OptionsMessageDialogBuilder()
                        .setTextMessage(message).setTitle(title)
                        .setOption1Text(bundle.getString("ok.button"))
                        .setOption1Listener(new ActionListener() {
                    public void actionPerformed(ActionEvent actionEvent) {
                        // Disposes whichever notice the field holds at click time, which may
                        // already be a newer one.
                        if (infoDialogBeingShown != null) {
                            infoDialogBeingShown.dispose();
                            infoDialogBeingShown = null;
                        }
                    }
                });
                infoDialogBeingShown = optionsMessageDialogBuilder.build();
                infoDialogBeingShown.setVisible(true);
            }
        }).start();
    }

    /**
     * true stops future offers and false allows them; the value is stored in ApplicationSettings.
     */
    private static void setPreferenceToIgnoreUpdate(boolean shouldIgnore) {
        ApplicationSettings.Instance().setToIgnoreURCapUpdateForVersion(shouldIgnore);
    }

    /**
     * Clearing the field is what lets notifyUpdateURCap accept a new offer.
     */
    private static void disposeDialog() {
        if (messageDialog != null) {
            messageDialog.dispose();
            messageDialog = null;
        }
    }
}
