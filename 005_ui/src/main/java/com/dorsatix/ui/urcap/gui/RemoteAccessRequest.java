package com.dorsatix.ui.urcap.gui;

import com.dorsatix.application.ApplicationSettings;
import com.dorsatix.application.utils.Optional;
import com.dorsatix.ui.urcap.gui.telemetry.OptionsMessageDialogBuilder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteAccessRequest {

    private static final Dimension MAX_PANEL_SIZE = new Dimension(1280, 800);
    private static final Color UR_BLUE = new Color(86, 160, 211);
    private JDialog messageDialog;
    private String timeRemainingForSession;
    private JLabel timeValueLabel;
    private static Timer timer;
    private static Timer sessionValidatorTimer;
    private static Timer clientConnectionListenerTimer;
    private JPanel glassPanePanel;
    private UUID correlationId;
    private String requesterEmail;
    private RequestStatus requestStatus = RequestStatus.IDLE;
    private static RemoteAccessRequest activeRequest;
    private ResourceBundle bundle;
    private static JFrame applicationMainFame;

    public enum RequestStatus {
        IDLE,
        AWAITING_USER_RESPONSE,
        REQUEST_ACCEPTED,
        SESSION_ACTIVE,
    }

    private final static Logger LOGGER = LoggerFactory.getLogger(RemoteAccessRequest.class.getName());

    public RemoteAccessRequest(UUID correlationId, String requesterEmail) {
        this.requesterEmail = requesterEmail;
        this.correlationId = correlationId;
        bundle = ApplicationSettings.Instance().getBundle();
    }

    public RequestStatus getRequestStatus() {
        return this.requestStatus;
    }

    public void tryCloseSession() {
        if (requestStatus == RequestStatus.IDLE) {
            return;
        }
        closeSession();
    }

    public static RemoteAccessRequest getActiveRequest() {
        return activeRequest;
    }

    public UUID getCorrelationId() {
        return correlationId;
    }

    public String getRequesterEmail() {
        return requesterEmail;
    }

    public boolean requestAccess() {

        if (activeRequest != null) {
            LOGGER.warn("Remote Access already in progress. Requested by " + getActiveRequest().requesterEmail
                            + "correlationId " + getActiveRequest().correlationId);
            return false;
        }
        activeRequest = this;
        MessageFormat formatter = new MessageFormat(bundle.getString("remote.access.request"));
        String message = formatter.format(new Object[] { requesterEmail });
        showRemoteAccessBeingRequestedDialog(message);
        return true;
    }

    private static void  exitInitScreenIfBeingShown() {

        final String OK_BUTTON_NAME = "okOrExitButton.RobotInitializationPanel";
        JButton exitInitScreen =
                (JButton) AWTHelper.getChildComponentByName((Container) getApplicationMainFrame().get(), OK_BUTTON_NAME);
        if (exitInitScreen != null && exitInitScreen.isShowing() && exitInitScreen.isVisible()) {
            exitInitScreen.doClick();
        }
    }

    public void tryToStartSession(String domain) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (RemoteSessionController.startTunnelCreation(correlationId, domain)) {
                    exitInitScreenIfBeingShown();
                    glassPanePanel = popupOngoingRemoteSession();
                    applicationMainFame = getApplicationMainFrame().get();
                    applicationMainFame.setGlassPane(glassPanePanel);

                    glassPanePanel.setVisible(true);
                    startTimer();
                    requestStatus = RequestStatus.SESSION_ACTIVE;
                    LOGGER.info("Remote Session started with correlationId " + correlationId);
                } else {
                    LOGGER.warn("Trying to cleanup failed remote session request with correlationId " + correlationId
                                    + " for requester " + requesterEmail);
                    RemoteSessionController.stopSession(correlationId);
                    resetRequestDetails();
                    showErrorMessage(bundle.getString("remote.access.failed"));
                }
            }
        }).start();

    }

    private JPanel popupOngoingRemoteSession() {

        JPanel messagePanel = new JPanel();
        messagePanel.setPreferredSize(new Dimension(1280, 200));
        messagePanel.setVisible(true);
        messagePanel.setOpaque(false);
        messagePanel.setLayout(new BorderLayout());

        messagePanel.add(createInfoDialogForRemoteSessionInProgress(), BorderLayout.PAGE_END);
        return messagePanel;
    }

    private JPanel createCloseButtonIconPanel() {

        JButton closeButton = new JButton(bundle.getString("close"));

        String path =
                File.separator + "ui" + File.separator + "images" + File.separator + "error.png";

        URL imgURL = getClass().getResource(path);
        if (imgURL != null) {
            closeButton = new JButton(bundle.getString("stop.sharing"));
            closeButton.setForeground(Color.RED);
            closeButton.setBorder(new LineBorder(Color.RED));
            closeButton.setPreferredSize(new Dimension(200, 30));
            closeButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    closeSession();
                }
            });
        }
        JPanel buttonPanel = new JPanel();
        buttonPanel.setMinimumSize(new Dimension(50, 100));
        buttonPanel.add(closeButton);
        buttonPanel.setOpaque(false);

        return buttonPanel;
    }

    private JPanel createInfoDialogForRemoteSessionInProgress() {

        final JPanel infoDialog = new JPanel();
        infoDialog.setPreferredSize(new Dimension(1280, 65));
        infoDialog.setAlignmentX(Component.LEFT_ALIGNMENT);
        infoDialog.setBackground(UR_BLUE);

        timeValueLabel = new JLabel(getDialogText(timeRemainingForSession));
        Font labelFont = timeValueLabel.getFont();
        timeValueLabel.setFont(new Font(labelFont.getName(), Font.ITALIC, 14));
        timeValueLabel.setForeground(Color.WHITE);
        timeValueLabel.setBorder(new EmptyBorder(15, 0, 0, 0));

        infoDialog.add(timeValueLabel, 1.0f);
        infoDialog.add(createCloseButtonIconPanel(), 1.0f);

        infoDialog.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent mouseEvent) {
                mouseEvent.consume();
            }

            @Override
            public void mousePressed(MouseEvent mouseEvent) {
                mouseEvent.consume();
            }
        });

        return infoDialog;
    }

    private String getDialogText(String timeRemaining) {
        MessageFormat formatter = new MessageFormat(bundle.getString("remote.access.time.remaining"));
        return formatter.format(new Object[] { timeRemaining });
    }

    private void startValidateSessionTimer() {

        sessionValidatorTimer = new Timer(true);
        sessionValidatorTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                LOGGER.debug("Checking if x11vnc is active");
                if (!RemoteSessionController.isx11vncRunning()) {
                    LOGGER.warn("x11vnc has exited, cleaning up the remote session");
                    closeSession();
                } else {
                    LOGGER.debug("Session is still active, so GUI is to be shown");
                }
            }
        }, 1000, 60000);

    }

    private void stopValidateSessionTimer() {
        if (sessionValidatorTimer != null) {
            sessionValidatorTimer.cancel();
            sessionValidatorTimer = null;
        }
    }

    private void startTimer() {

        LocalDateTime startTime = LocalDateTime.now();
        LocalDateTime oneMinuteLater = startTime.plusMinutes(2);
        clientConnectionListenerTimer = new Timer(true);
        clientConnectionListenerTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                LocalDateTime now = LocalDateTime.now();
                long diffInSeconds = ChronoUnit.SECONDS.between(now, oneMinuteLater);
                if (RemoteSessionController.hasClientConnectedToVncServer()) {
                    LOGGER.info("Client connected to the remote session, sending info");
                    RemoteSessionController.sendClientConnectedEventForRemoteAccess(correlationId);
                    closeClientConnectionListenerTimer();
                } else if (diffInSeconds <= 0) {
                    LOGGER.warn("Client did not connect to the remote session, closing the session");
                    closeClientConnectionListenerTimer();
                    closeSession();
                }
            }
        }, 0, 1000);

        LocalDateTime fifteenMinutesLater = startTime.plusMinutes(15);
        timer = new Timer(true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                LocalDateTime now = LocalDateTime.now();
                long diffInMinutes = ChronoUnit.MINUTES.between(now, fifteenMinutesLater);
                long diffInSeconds = ChronoUnit.SECONDS.between(now, fifteenMinutesLater) - diffInMinutes * 60;
                String timeToBePrinted = String.format("%02d:%02d", diffInMinutes, diffInSeconds);
                timeRemainingForSession = timeToBePrinted;
                timeValueLabel.setText(getDialogText(timeToBePrinted));

                if (diffInMinutes <= 0 && diffInSeconds <= 0) {
                    closeSession();
                    RemoteSessionController.closeRemoteAccessTunnel(correlationId);
                }
            }
        }, 0, 1000);

        startValidateSessionTimer();
    }

    private void closeClientConnectionListenerTimer() {
        if (clientConnectionListenerTimer != null) {
            clientConnectionListenerTimer.cancel();
            clientConnectionListenerTimer = null;
        }
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        stopValidateSessionTimer();
    }

    private void closeSession() {
        LOGGER.info("Closed Remote Session with correlationId " + correlationId);
        if (glassPanePanel != null) {
            glassPanePanel.setVisible(false);
            glassPanePanel = null;
        }
        resetRequestDetails();
        stopTimer();
        if (!RemoteSessionController.stopSession(correlationId)) {
            LOGGER.warn("Failed to stop remote session");
        }

        requestStatus = RequestStatus.IDLE;
    }

    private void resetRequestDetails() {
        activeRequest = null;
        requestStatus = RequestStatus.IDLE;
    }

    private void showRemoteAccessBeingRequestedDialog(final String message) {

        // Set pending status
        requestStatus = RequestStatus.AWAITING_USER_RESPONSE;
        new Thread(new Runnable() {
            @Override
            public void run() {
                OptionsMessageDialogBuilder optionsMessageDialogBuilder = new OptionsMessageDialogBuilder()
                        .setTextMessage(message)
                        .setTitle(bundle.getString("remote.access.connection"))
                        .setOption1Text(bundle.getString("remote.access.accept")).setOption2Text(
                                bundle.getString("remote.access.reject"))
                        .setOption1Listener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent actionEvent) {

                                disposeDialog();
                                if (RemoteSessionController.sendUserResponseForRemoteAccessRequest(correlationId, true)) {
                                    requestStatus = RequestStatus.REQUEST_ACCEPTED;
                                } else {
                                    showErrorMessage(bundle.getString("remote.access.failed"));
                                    resetRequestDetails();
                                }
                            }
                        }).setOption2Listener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent actionEvent) {
                        disposeDialog();
                        resetRequestDetails();
                        RemoteSessionController.sendUserResponseForRemoteAccessRequest(correlationId, false);
                    }
                });
                messageDialog = optionsMessageDialogBuilder.build();
                startDialogVisibilityTimer();
                messageDialog.setVisible(true);
            }
        }).start();
    }

    private boolean cancelRequest() {
        LOGGER.info("Canceling the request for remote access with correlationId " + correlationId
                + " as user did not respond");
        if (requestStatus == RequestStatus.AWAITING_USER_RESPONSE) {
            if (RemoteSessionController.sendUserResponseForRemoteAccessRequest(correlationId, false)) {
                messageDialog.setVisible(false);
                resetRequestDetails();
                disposeDialog();
                return true;
            }
            return false;
        }
        return true;
    }

    private void startDialogVisibilityTimer() {

        Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                LOGGER.debug("Checking if request is still pending");
                if (messageDialog != null) {
                    if (messageDialog.isVisible()) {
                        LOGGER.debug("User did not acknowledge the request/message. Request timed out");
                        if (cancelRequest()) {
                            timer.cancel();
                        }
                    }
                }
            }
        }, 120000);
    }

    private void showErrorMessage(String message) {

        if (message == null || message.isEmpty()) {
            message = bundle.getString("remote.access.error");
        }
        OptionsMessageDialogBuilder optionsMessageDialogBuilder = new OptionsMessageDialogBuilder()
                .setTextMessage(message).setTitle(bundle.getString("error"))
                .setOption1Text(bundle.getString("ok.button")).setOption1Listener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent actionEvent) {
                        disposeDialog();
                    }
                });
        if (messageDialog != null) {
            disposeDialog();
        }

        messageDialog = optionsMessageDialogBuilder.build();
        startDialogVisibilityTimer();
        messageDialog.setVisible(true);
    }

    private void disposeDialog() {
        if (messageDialog != null) {
            messageDialog.dispose();
            messageDialog = null;
        }
    }

    private static Optional<JFrame> getApplicationMainFrame() {
        for (Frame frame : Frame.getFrames()) {
            if (frame instanceof JFrame && frame.isVisible()) return Optional.of((JFrame)frame);
        }
        return Optional.empty();
    }

    public static void main(String[] args) {
        JFrame frame = new JFrame();
        frame.setSize(MAX_PANEL_SIZE);
        frame.setVisible(true);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        RemoteAccessRequest remoteAccessRequest = new RemoteAccessRequest(null, null);
        remoteAccessRequest.requestAccess();
    }
}
