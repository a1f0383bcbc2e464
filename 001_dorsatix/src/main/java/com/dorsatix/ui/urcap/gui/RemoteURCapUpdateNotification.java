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

    private static JDialog messageDialog = null;
    private static JDialog infoDialogBeingShown = null;
    private final static Logger LOGGER = LoggerFactory.getLogger(RemoteURCapUpdateNotification.class.getName());
    private static JButton checkForUpdatesButton = null;
    private static ResourceBundle bundle = ApplicationSettings.Instance().getBundle();

    public static boolean notifyUpdateURCap(String newVersion) {
        if (messageDialog == null || newVersion.isEmpty()) {

            if(newVersion.isEmpty()){
                showCloseableDialog(bundle.getString("update.already.latest"), bundle.getString("update.not.available"));
                return true;
            }

            if (ApplicationSettings.Instance().getIgnoreURCapUpdatePreference()){
                LOGGER.info("Preference set to ignore any URCap update notification");
                return false;
            }

            if (connectedToCloudAndRunningProgram()){
                LOGGER.info("Postponing the display of update notification as the robot is running a program");
                return false;
            }

            showUpdateDialog(newVersion);
            return true;
        }

        LOGGER.info("Dialog already being shown");
        return false;
    }

    public static JButton getCheckForUpdatesButton() {
        ResourceBundle bundle = ApplicationSettings.Instance().getBundle();

        if (checkForUpdatesButton != null) {
            return checkForUpdatesButton;
        }

        checkForUpdatesButton = new JButton(bundle.getString("telemetry.updates.button"));
        checkForUpdatesButton.setSize(new Dimension(200, 40));
        Font font = checkForUpdatesButton.getFont();
        double scale = 0.7;
        checkForUpdatesButton.setFont(new Font(font.getName(), font.getStyle(), (int) (font.getSize() * scale)));
        checkForUpdatesButton
                .setSize(new Dimension((int) (checkForUpdatesButton.getSize().width * scale), (int) (checkForUpdatesButton.getSize().height * scale)));

        checkForUpdatesButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                checkForUpdate();
            }
        });

        checkForUpdatesButton.setEnabled((messageDialog == null || !messageDialog.isShowing()) ? true : false);
        return checkForUpdatesButton;
    }

    private static void checkForUpdate(){
        CloseableHttpClient httpClient = HttpClients.createDefault();
        String URL = ApplicationSettings.Instance().getURCapUpdateAPIURL();
        System.out.println(URL);
        final HttpGet request = new HttpGet(URL);
        CloseableHttpResponse response = null;
        try {
            response = httpClient.execute(request);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                JSONParser jsonParser = new JSONParser();
                JSONObject jsonObject = (JSONObject) jsonParser.parse(new InputStreamReader(entity.getContent(), "UTF-8"));
                String canBeUpdated = jsonObject.get("canUpdate").toString();
                if (Boolean.parseBoolean(canBeUpdated)) {
                    String newVersion = jsonObject.get("latestUrCapVersion").toString();
                    showUpdateDialog(newVersion);
                } else {
                    showCloseableDialog(bundle.getString("update.already.latest"), bundle.getString("update.not.available"));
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

    private static void showUpdateDialog(String newVersion){
        MessageFormat formatter = new MessageFormat(bundle.getString("new.urcap.message"));
        final String message = formatter.format(new Object[] { newVersion });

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
        }
       ));
    }

    private static void downloadURCap(String newVersion) {
        final String url = ApplicationSettings.Instance().downloadURCapAPIURL(newVersion);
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
                    showCloseableDialog(bundle.getString("new.urcap.update.success"), bundle.getString("success"));

                } catch (Exception e) {
                    LOGGER.error("Error Downloading URCap update! ", e);
                    setPreferenceToIgnoreUpdate(false);
                    showCloseableDialog(bundle.getString("new.urcap.update.error"), bundle.getString("error"));
                }
            }
        }

        ).start();
    }

    private static void doDownload(File urcapFile, String url) throws IOException {

        CloseableHttpClient client = HttpClients.createDefault();

        try (CloseableHttpResponse response = client.execute(new HttpGet(url))) {
            showCloseableDialog(bundle.getString("new.urcap.download"), bundle.getString("new.urcap.download.started"));
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                try (FileOutputStream outstream = new FileOutputStream(urcapFile)) {
                    entity.writeTo(outstream);
                }
            }
        }
    }

    private static void showCloseableDialog(String message, String error) {

        if (infoDialogBeingShown != null) {
            infoDialogBeingShown.dispose();
            infoDialogBeingShown = null;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                OptionsMessageDialogBuilder optionsMessageDialogBuilder = new OptionsMessageDialogBuilder().setTextMessage(message).setTitle(error)
                    .setOption1Text(bundle.getString("ok.button"))
                    .setOption1Listener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent actionEvent) {
                            if (infoDialogBeingShown != null) {
                                infoDialogBeingShown.dispose();
                                infoDialogBeingShown = null;
                            }
                        }
                    });

                infoDialogBeingShown = optionsMessageDialogBuilder.build();
                infoDialogBeingShown.setVisible(true);
            }

        }
        ).start();
    }

    private static void setPreferenceToIgnoreUpdate(boolean ignore) {
        ApplicationSettings.Instance().setToIgnoreURCapUpdateForVersion(ignore);
    }

    private static void disposeDialog() {
        if (messageDialog != null) {
            messageDialog.dispose();
            messageDialog = null;
        }
    }

}
