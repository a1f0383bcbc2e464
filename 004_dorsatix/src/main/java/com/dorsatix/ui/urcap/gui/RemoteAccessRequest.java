package com.dorsatix.ui.urcap.gui;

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
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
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

  private String requestOTP;
  private UUID correlationId;
  private String requesterEmail;
  private String domain;

  private static RequestStatus REQUEST_STATUS = RequestStatus.IDLE;
  private static RemoteAccessRequest activeRequest;
  private static JFrame applicationMainFame;

  public enum RequestStatus {
    IDLE,
    SESSION_ACTIVE,
    AWAITING_USER_RESPONSE
  }

  private static final Logger LOGGER = LoggerFactory.getLogger(RemoteAccessRequest.class.getName());

  public RemoteAccessRequest(UUID correlationId, String requesterEmail, String requestOTP, String domain) {
    this.requestOTP = requestOTP;
    this.requesterEmail = requesterEmail;
    this.correlationId = correlationId;
    this.domain = domain;
  }

  public RequestStatus getRequestStatus() {
    return REQUEST_STATUS;
  }

  public void tryCloseSession() {
    if (REQUEST_STATUS == RequestStatus.IDLE) {
      return;
    }

    closeSession();
  }

  public static RemoteAccessRequest getActiveRequest() {
    return activeRequest;
  }

  public boolean requestAccess() {
    if (activeRequest != null) {
      LOGGER.warn("Remote Access already in progress. Requested by " + getActiveRequest().requesterEmail + "correlationId " + getActiveRequest().correlationId);
      return false;
    }
    activeRequest = this;

    String message = "<html>User " + this.requesterEmail + " requesting remote access. <br>Do not Power ON the robot while the remote session is active</html>";
    showRemoteAccessBeingRequestedDialog(message);
    return true;
  }

  private static void exitInitScreenIfBeingShown() {
    String OK_BUTTON_NAME = "okOrExitButton.RobotInitializationPanel";

    // check if ok button is visible, just click it
    JButton exitInitScreen = (JButton) AWTHelper.getChildComponentByName((Container) getApplicationMainFrame().get(), OK_BUTTON_NAME);

    if (exitInitScreen != null && exitInitScreen.isShowing() && exitInitScreen.isVisible()) {
      exitInitScreen.doClick();
    }
  }

  //Start a new session & Handle authentication
  private void tryToStartSession(String requesterEmail, String otp, String domain) {
    if (RemoteSessionController.startSession(correlationId, requesterEmail, otp, domain)) {
      exitInitScreenIfBeingShown();
      glassPanePanel = popupOngoingRemoteSession();
      applicationMainFame = getApplicationMainFrame().get();
      applicationMainFame.setGlassPane(glassPanePanel);
      glassPanePanel.setVisible(true);
      startTimer();
      REQUEST_STATUS = RequestStatus.SESSION_ACTIVE;
      LOGGER.info("Remote Session started with correlationId " + correlationId);
    } else {
      RemoteSessionController.stopSession(correlationId);
      resetRequestDetails();
      showErrorMessage();
    }
  }

  private JPanel popupOngoingRemoteSession() {
    JPanel messagePanel = new JPanel();
    messagePanel.setPreferredSize(new Dimension(MAX_PANEL_SIZE.width, 200));
    messagePanel.setVisible(true);
    messagePanel.setOpaque(false);
    messagePanel.setBorder(new LineBorder(UR_BLUE, 5));
    messagePanel.setLayout(new BorderLayout());
    messagePanel.add(createInfoDialogForRemoteSessionInProgress(), BorderLayout.PAGE_END);

    return messagePanel;
  }

  private JPanel createCloseButtonIconPanel() {
    JButton closeButton = new JButton("Close");
    String path = File.separator + "ui" + File.separator + "images" + File.separator + "error.png";
    URL imgURL = getClass().getResource(path);
    if (imgURL != null) {
      closeButton = new JButton("Stop Sharing");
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
    JPanel infoDialog = new JPanel();
    infoDialog.setPreferredSize(new Dimension(MAX_PANEL_SIZE.width, 65));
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
    return "<html><p>Remote Session in progress for " +
            "<span style=\"color:yellow\"> " + timeRemaining + "</span> minutes " +
            "<br>It is not allowed to power ON the robot while the session is active</p></html>";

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
          RemoteSessionController.closeRemoteAccessTunnel(correlationId);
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
    LocalDateTime oneMinuteLater = startTime.plusMinutes(1);

    clientConnectionListenerTimer = new Timer(true);
    clientConnectionListenerTimer.scheduleAtFixedRate(new TimerTask() {
      @Override
      public void run() {
        LocalDateTime now = LocalDateTime.now();
        long diffInSeconds = ChronoUnit.SECONDS.between(now, oneMinuteLater);

        if (RemoteSessionController.hasClientConnectedToVncServer()) {
          LOGGER.info("Client connected to the remote session, sending info");
          RemoteSessionController.sendClientConnectedEventForRemoteAccess(correlationId);
          clientConnectionListenerTimer.cancel();
          clientConnectionListenerTimer = null;
        } else if (diffInSeconds <= 0) {
          LOGGER.warn("Client did not connect to the remote session, closing the session");
          clientConnectionListenerTimer.cancel();
          clientConnectionListenerTimer = null;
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
        long diffInSeconds = ChronoUnit.SECONDS.between(now, fifteenMinutesLater) - (diffInMinutes * 60);

        String timeToBePrinted = String.format("%02d:%02d", diffInMinutes, diffInSeconds);
        timeRemainingForSession = timeToBePrinted;
        timeValueLabel.setText(getDialogText(timeRemainingForSession));
        if (diffInMinutes <= 0 && diffInSeconds <= 0) {
          closeSession();
          RemoteSessionController.closeRemoteAccessTunnel(correlationId);
        }
      }
    }, 0, 1000);

    startValidateSessionTimer();
  }

  private void stopTimer() {
    timer.cancel();
    timer = null;
    stopValidateSessionTimer();
  }

  private void closeSession() {
    LOGGER.info("Closed Remote Session with correlationId " + correlationId);
    glassPanePanel.setVisible(false);
    glassPanePanel = null;
    resetRequestDetails();
    stopTimer();
    if (!RemoteSessionController.stopSession(correlationId)) {
      LOGGER.warn("Failed to stop remote session");
    }
    REQUEST_STATUS = RequestStatus.IDLE;
  }

  private void resetRequestDetails() {
    activeRequest = null;
    REQUEST_STATUS = RequestStatus.IDLE;
  }

  private void showRemoteAccessBeingRequestedDialog(final String message) {
    REQUEST_STATUS = RequestStatus.AWAITING_USER_RESPONSE;
    new Thread(new Runnable() {
      public void run() {
        OptionsMessageDialogBuilder optionsMessageDialogBuilder = new OptionsMessageDialogBuilder().setTextMessage(message).setTitle("Remote Connection").setOption1Text("Accept").setOption2Text("Reject").setOption1Listener(new ActionListener() {

          public void actionPerformed(ActionEvent actionEvent) {
            disposeDialog();
            if (RemoteSessionController.sendUserResponseForRemoteAccessRequest(correlationId, true)) {
              tryToStartSession(requesterEmail, requestOTP, domain);
            } else {
              showErrorMessage();
            }
          }
        }).setOption2Listener(new ActionListener() {
          public void actionPerformed(ActionEvent actionEvent) {
            disposeDialog();
            if (RemoteSessionController.sendUserResponseForRemoteAccessRequest(correlationId, false)) {
              resetRequestDetails();
            } else {
              showErrorMessage();
            }
            REQUEST_STATUS = RequestStatus.IDLE;
          }
        });
        messageDialog = optionsMessageDialogBuilder.build();
        startDialogVisibilityTimer();
        messageDialog.setVisible(true);
      }
    }).start();
  }

  private boolean cancelRequest() {
    LOGGER.info("Canceling the request for remote access with correlationId " + correlationId + " as user did not respond");
    if (REQUEST_STATUS == RequestStatus.AWAITING_USER_RESPONSE) { // request pending
      if (RemoteSessionController.sendUserResponseForRemoteAccessRequest(correlationId, false)) { // is cancellation successful ?
        messageDialog.setVisible(false);
        resetRequestDetails();
        disposeDialog();
      } else {
        return false;
      }
    }
    return true;
  }

  private void startDialogVisibilityTimer() {
    final Timer timer = new Timer(true);
    timer.schedule(new TimerTask() {
      public void run() {
        LOGGER.debug("Checking if request is still pending");
        if (messageDialog != null && messageDialog.isVisible()) { // still visible
          LOGGER.debug("User did not respond to the remote access request. Request timed out");
          if (cancelRequest()) {
            timer.cancel();
          }
        }
      }
    }, 1000 * 120);
  }

  private static void showErrorMessage() {
    JOptionPane.showMessageDialog(applicationMainFame, new JLabel("Error: Could not start session."), "Error", JOptionPane.WARNING_MESSAGE);
  }

  private void disposeDialog() {
    if (messageDialog != null) {
      messageDialog.dispose();
      messageDialog = null;
    }
  }

  private static Optional<JFrame> getApplicationMainFrame() {
    for (Frame each : Frame.getFrames()) {
      if (each instanceof JFrame && each.isVisible())
        return Optional.of((JFrame) each);
    }
    return Optional.empty();
  }

  public static void main(String[] args) {
    JFrame frame = new JFrame();
    frame.setSize(MAX_PANEL_SIZE);
    frame.setVisible(true);
    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

    new RemoteAccessRequest(null, null, null, null).requestAccess();
  }
}
