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

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteURCapUpdateNotification {

    private static JDialog messageDialog;
    private static JDialog infoDialogBeingShown;
    private final static Logger LOGGER = LoggerFactory.getLogger(RemoteURCapUpdateNotification.class.getName());
    private static JButton checkForUpdatesButton;

    public static boolean notifyUpdateURCap(String newVersion) {
        // if already a message dialog is being shown to the user, then ignore the new request
        if (null != messageDialog && !newVersion.isEmpty()) {
            LOGGER.info("Dialog already being shown");
            return false;
        }

        if (newVersion.isEmpty()) {
            //Show a dialog saying no update available
            showCloseableDialog("You are already running the latest version of the URCap.", "No Update Available");
            return true;
        }

        if (ApplicationSettings.Instance().getIgnoreURCapUpdatePreference()){
            LOGGER.info("Preference set to ignore any URCap update notification");
            return false;
        }

        //Dont show if robot is connected to the cloud and running a program
        if(connectedToCloudAndRunningProgram()){
            LOGGER.info("Postponing the display of update notification as the robot is running a program");
            return false;
        }

        showUpdateDialog(newVersion);
        return true;
    }

    public static JButton getCheckForUpdatesButton() {
        if (checkForUpdatesButton != null) {
            return checkForUpdatesButton;
        }
        checkForUpdatesButton = new JButton("Check for Updates");
        checkForUpdatesButton.setSize(new Dimension(200, 40));
        Font font = checkForUpdatesButton.getFont();
        double scale = 0.7; // 70%
        checkForUpdatesButton.setFont(new Font(font.getName(), font.getStyle(),
                (int) (font.getSize() * scale)));
        checkForUpdatesButton.setSize(new Dimension(
                (int) (checkForUpdatesButton.getSize().width * scale),
                (int) (checkForUpdatesButton.getSize().height * scale)));
        checkForUpdatesButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                checkForUpdate();
            }
        });
        checkForUpdatesButton.setEnabled(null == messageDialog || !messageDialog.isShowing());
        return checkForUpdatesButton;
    }

    private static void checkForUpdate() {
        CloseableHttpClient httpClient = HttpClients.createDefault();
        String URL = ApplicationSettings.Instance().getURCapUpdateAPIURL();
        System.out.println(URL);
        HttpGet request = new HttpGet(URL);
        CloseableHttpResponse response = null;
        try {
            response = httpClient.execute(request);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                JSONParser jsonParser = new JSONParser();
                JSONObject jsonObject = (JSONObject) jsonParser.parse(new InputStreamReader(entity.getContent(), "UTF-8"));
                String canBeUpdated = jsonObject.get("canUpdate").toString();
                if(Boolean.parseBoolean(canBeUpdated)) {
                    String newVersion = jsonObject.get("latestUrCapVersion").toString();
                    showUpdateDialog(newVersion);
                } else {
                    //Show a dialog saying already running the latest version of URCap
                    showCloseableDialog("You are already running the latest version of the URCap.", "No Update Available");
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error checking for URCap update! ", e);
        }
    }

    private static boolean connectedToCloudAndRunningProgram() {
        DashboardServerService dashboardServerService = new DashboardServerService();

        if (dashboardServerService.isConnected()) {
            String programState = dashboardServerService.getRobotState();
            if (programState.contains("PLAYING") || programState.contains("PAUSED")) {
                return true;
            }
        } else {
            LOGGER.info("Robot is not connected to the cloud");
        }

        return false;
    }

    private static void showUpdateDialog(String newVersion) {
        String message = String.format("<html><p>There is an update available for the URCloud URCap." +
                "<br>Would you like to update URCap to the latest version %s</p></html>", newVersion);

        SwingUtilities.invokeLater(new Thread(new Runnable() {
            @Override
            public void run() {
                OptionsMessageDialogBuilder optionsMessageDialogBuilder = (new OptionsMessageDialogBuilder())
                        .setTextMessage(message)
                        .setTitle("New URCap Version Available")
                        .setOption1Text("Download and Install")
                        .setOption2Text("Remind Me Later")
                        .setOption3Text("Dismiss")
                        .setOption1Listener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent actionEvent) {
                                disposeDialog();
                                downloadURCap(newVersion);
                            }
                        })
                        .setOption2Listener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent actionEvent) {
                                setPreferenceToIgnoreUpdate(false);
                                disposeDialog();
                            }
                        })
                        .setOption3Listener(new ActionListener() {
                            @Override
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

    private static void downloadURCap(String newVersion) {
        String url = ApplicationSettings.Instance().downloadURCapAPIURL(newVersion);
        LOGGER.info("Downloading URCap update from URL: " + url);
        final File urcapFile = new File(Directories.urcapDir() + File.separator + "update-myur-urcap-" + newVersion + ".jar");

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
                    showCloseableDialog("<html>URCap update downloaded successfully.<br> Please restart PolyScope to complete the update.</html>", "Success");
                } catch (Exception e) {
                    LOGGER.error("Error Downloading URCap update! ", e);
                    setPreferenceToIgnoreUpdate(false);
                    showCloseableDialog("Error: Failed to download URCap update. Please try again later.", "Error");
                }
            }
        }).start();
    }

    private static void doDownload(File urcapFile, String url) throws IOException {
        CloseableHttpClient client = HttpClients.createDefault();
        try (CloseableHttpResponse response = client.execute(new HttpGet(url))) {
            showCloseableDialog("<html>Downloading URCap update in the background... <br>You will be notified once the download is complete.</html>", "Download Started");
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                try (FileOutputStream outstream = new FileOutputStream(urcapFile)) {
                    entity.writeTo(outstream);
                }
            }
        }
    }

    private static void showCloseableDialog(final String message, final String title) {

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
            }
        }).start();
    }

    private static void setPreferenceToIgnoreUpdate(boolean shouldIgnore) {
        ApplicationSettings.Instance().setToIgnoreURCapUpdateForVersion(shouldIgnore);
    }

    private static void disposeDialog() {
        if (null != messageDialog) {
            messageDialog.dispose();
            messageDialog = null;
        }
    }
}
