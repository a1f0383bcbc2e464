/*
 * Drives one incoming remote access request from the local user's prompt through a timed remote
 * session. requestAccess claims the static single active request and shows an accept or reject
 * dialog that is cancelled after two minutes without an answer. Accepting reports the answer
 * through RemoteSessionController, and tryToStartSession then builds the tunnel. Once the tunnel
 * is up, a per-second listener waits up to two minutes for a VNC client, and a connected client
 * starts a 15-minute countdown. A 30-second validator ends the session if the robot is neither
 * view-only nor powered off, or if x11vnc exits. closeSession is the common exit; it clears state
 * and cancels the session timers.
 */
package com.dorsatix.ui.urcap.gui;

import com.dorsatix.application.ApplicationSettings;
import com.dorsatix.ui.urcap.gui.telemetry.OptionsMessageDialogBuilder;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.swing.JDialog;
import javax.swing.JFrame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteAccessRequest {
    private static final Dimension MAX_PANEL_SIZE = new Dimension(1280, 800);
    private static final Logger LOGGER = LoggerFactory.getLogger(RemoteAccessRequest.class.getName());
    /**
     * Only one request is allowed at a time. requestAccess sets this and resetRequestDetails
     * clears it, so any further request is refused until then.
     */
    private static RemoteAccessRequest activeRequest;
    private final UUID correlationId;
    private final String requesterEmail;
    private final ResourceBundle bundle;
    private final RemoteAccessRequestUI remoteAccessRequestUI;
    private JDialog messageDialog;
    private Timer timer;
    private Timer sessionValidatorTimer;
    private Timer clientConnectionListenerTimer;
    /**
     * Moves from IDLE to AWAITING_USER_RESPONSE, REQUEST_ACCEPTED and SESSION_ACTIVE, then back to
     * IDLE. It is written from timer threads, worker threads and dialog listeners.
     */
    private RequestStatus requestStatus;
    private RemoteAccessRequestHelper remoteAccessRequestHelper;

    public RemoteAccessRequest(UUID correlationId, String requesterEmail) {
        this.requestStatus = RequestStatus.IDLE;
        this.requesterEmail = requesterEmail;
        this.correlationId = correlationId;
        this.bundle = ApplicationSettings.Instance().getBundle();
        // The helper must exist before the UI, which receives it. Its callbacks route back into
        // this instance's closeSession and showErrorMessage.
        this.remoteAccessRequestHelper = getRemoteAccessHelper();
        remoteAccessRequestUI = new RemoteAccessRequestUI(remoteAccessRequestHelper);
    }

    public static RemoteAccessRequest getActiveRequest() {
        return activeRequest;
    }

    //entry point for manual local testing
    public static void main(String[] args) {
        JFrame frame = new JFrame();
        frame.setSize(MAX_PANEL_SIZE);
        frame.setVisible(true);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        new RemoteAccessRequest(null, null)
                .requestAccess();
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    /**
     * A pending request is first answered with a rejection, while IDLE returns early. Pending,
     * accepted and active requests then all dispose the panels and close the session.
     */
    public void tryCloseSession() {
        if (requestStatus == RequestStatus.AWAITING_USER_RESPONSE) {
            LOGGER.info("User cancelled the request for remote access with correlationId " + correlationId);
            cancelRequest();
        } else if (requestStatus == RequestStatus.IDLE) {
            LOGGER.info("No active request to cancel");
            return;
        }
        remoteAccessRequestUI.disposeAllPanels();
        closeSession();
    }

    public UUID getCorrelationId() {
        return correlationId;
    }

    public String getRequesterEmail() {
        return requesterEmail;
    }

    public boolean requestAccess() {
        if (activeRequest != null) {
            LOGGER.warn("Remote Access already in progress. " +
                    "Requested by " + getActiveRequest().requesterEmail + "correlationId " + getActiveRequest().correlationId);
            return false;
        }
        // Claimed before the dialog is shown, so any later call is refused until
        // resetRequestDetails runs.
        activeRequest = this;
        // The requester email fills argument 0 of the bundle's pattern.
        MessageFormat formatter = new MessageFormat(bundle.getString("remote.access.request"));
        String message = formatter.format(new Object[]{requesterEmail});
        showRemoteAccessBeingRequestedDialog(message);
        return true;
    }

    public void tryToStartSession(String domain) {
        // Tunnel creation runs on a new thread. On failure the session is stopped, the request is
        // released and an error dialog is shown.
        new Thread(() -> {
            if (RemoteSessionController.startTunnelCreation(correlationId, domain)) {
                startTimer();
                // The status must be SESSION_ACTIVE before getDialogText runs, or the label would
                // not get the waiting-for-connection text.
                requestStatus = RequestStatus.SESSION_ACTIVE;
                remoteAccessRequestUI.updateTimerLabel(getDialogText(null));
                LOGGER.info("Remote Session started with correlationId " + correlationId);
            } else {
                LOGGER.warn("Trying to cleanup failed remote session request with correlationId " + correlationId + " for requester " + requesterEmail);
                RemoteSessionController.stopSession(correlationId);
                remoteAccessRequestUI.disposeAllPanels();
                resetRequestDetails();
                showErrorMessage(bundle.getString("remote.access.failed"));
            }
        }).start();
    }


    /**
     * A null time gives the initializing text for REQUEST_ACCEPTED and the waiting text for
     * SESSION_ACTIVE. Every other case enables the remote session in the UI and formats the time,
     * so each countdown tick also calls enableRemoteSession.
     */
    private String getDialogText(String timeRemaining) {
        if (timeRemaining == null) {
            if (requestStatus == RequestStatus.REQUEST_ACCEPTED) {
                return bundle.getString("remote.access.initializing");
            } else if (requestStatus == RequestStatus.SESSION_ACTIVE) {
                return bundle.getString("remote.access.waiting.connection") + " ...";
            }
        }
        remoteAccessRequestUI.enableRemoteSession();
        MessageFormat formatter = new MessageFormat(bundle.getString("remote.access.time.remaining"));
        return formatter.format(new Object[]{timeRemaining});
    }

    private void startValidateSessionTimer() {
        sessionValidatorTimer = new Timer(true);
        // The first check runs after 1 second, then every 30 seconds. The session stays only while
        // view-only mode is on or the robot is powered off, and while x11vnc keeps running.
        sessionValidatorTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                LOGGER.debug("Checking if x11vnc is active");
                if(!(remoteAccessRequestHelper.isViewOnlyEnabled() || remoteAccessRequestHelper.isRobotPowerOff())) {
                        LOGGER.error("Robot is not in power off state, closing the session");
                        closeClientConnectionListenerTimer();
                        remoteAccessRequestUI.disposeAllPanels();
                        closeSession();
                        return;
                }
                if (!RemoteSessionController.isx11vncRunning()) {
                    LOGGER.warn("x11vnc has exited, cleaning up the remote session");
                    remoteAccessRequestUI.disposeAllPanels();
                    closeSession();
                }
                else{
                    LOGGER.debug("Session is still active, so GUI is to be shown");
                }
            }
        }, 1000, 30000);
    }

    private void stopValidateSessionTimer() {
        if (sessionValidatorTimer != null) {
            sessionValidatorTimer.cancel();
            sessionValidatorTimer = null;
        }
    }

    private void startTimer() {
        LocalDateTime startTime = LocalDateTime.now(); //setting start time
        LocalDateTime twoMinuteLater = startTime.plusMinutes(2); // Add two minutes to the start time


        // Polls every second from now. The connection check comes before the deadline check, so a
        // client seen on the final tick still counts; otherwise the session closes on the first
        // tick at or past two minutes.
        clientConnectionListenerTimer = new Timer(true);
        clientConnectionListenerTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                LocalDateTime now = LocalDateTime.now();
                long diffInSeconds = ChronoUnit.SECONDS.between(now, twoMinuteLater); //time left = diff between current and later
                if (RemoteSessionController.hasClientConnectedToVncServer()) {
                    LOGGER.info("Client connected to the remote session, sending info");
                    RemoteSessionController.sendClientConnectedEventForRemoteAccess(correlationId);
                    // The countdown starts before this listener cancels itself from inside its own
                    // run.
                    startRemoteSessionTimer();
                    closeClientConnectionListenerTimer();
                } else if (diffInSeconds <= 0) {
                    LOGGER.warn("Client did not connect to the remote session, closing the session");
                    closeClientConnectionListenerTimer();
                    remoteAccessRequestUI.disposeAllPanels();
                    closeSession();
                }
            }
        }, 0, 1000); //runs every second
        // The validator starts alongside the listener and keeps running through the countdown
        // until stopTimer.
        startValidateSessionTimer();
    }

    private void startRemoteSessionTimer() {
        LocalDateTime startTime = LocalDateTime.now();
        LocalDateTime fifteenMinutesLater = startTime.plusMinutes(15); // Add fifteen minutes to the start time

        timer = new Timer(true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                LocalDateTime now = LocalDateTime.now();
                // ChronoUnit truncates, so with 877 seconds left diffInMinutes is 14 and
                // diffInSeconds is 877 - 840 = 37, printed as 14:37.
                long diffInMinutes = ChronoUnit.MINUTES.between(now, fifteenMinutesLater);
                long diffInSeconds = ChronoUnit.SECONDS.between(now, fifteenMinutesLater) - (diffInMinutes * 60);
                String timeToBePrinted = String.format("%02d:%02d", diffInMinutes, diffInSeconds);
                remoteAccessRequestUI.updateTimerLabel(getDialogText(timeToBePrinted));
                remoteAccessRequestUI.updateTimer(timeToBePrinted);
                // Ends once both parts reach zero; unlike the other exits, this one also closes
                // the tunnel.
                if (diffInMinutes <= 0 && diffInSeconds <= 0) {
                    remoteAccessRequestUI.disposeAllPanels();
                    closeSession();
                    RemoteSessionController.closeRemoteAccessTunnel(correlationId);
                }
            }
        }, 0, 1000); //runs every second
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
        closeClientConnectionListenerTimer();
    }

    /**
     * Releases the request and cancels the countdown, validator and listener timers. It then stops
     * the session on a separate thread and leaves the status IDLE.
     */
    private void closeSession() {
        LOGGER.info("Closed Remote Session with correlationId " + correlationId);
        resetRequestDetails();
        stopTimer();
        new Thread(() -> {
            if (!RemoteSessionController.stopSession(correlationId)) {
                LOGGER.warn("Failed to stop remote session");
            }
        }).start();
        requestStatus = RequestStatus.IDLE;
    }

    private void resetRequestDetails() {
        requestStatus = RequestStatus.IDLE;
        activeRequest = null;
    }

    /**
     * The dialog is built and shown on a new thread, and the two-minute visibility timer starts
     * just before it becomes visible.
     */
    private void showRemoteAccessBeingRequestedDialog(String message) {
        // Set pending status
        requestStatus = RequestStatus.AWAITING_USER_RESPONSE;
        //will resolve on its own in case user does not acknowledge the request
        new Thread(() -> {
            OptionsMessageDialogBuilder optionsMessageDialogBuilder = new OptionsMessageDialogBuilder()
                    .setTextMessage(message)
                    .setTitle(bundle.getString("remote.access.connection"))
                    .setOption1Text(bundle.getString("remote.access.accept"))
                    .setOption2Text(bundle.getString("remote.access.reject"))
                    .setOption1Listener(this::acceptRemoteAccessRequest)
                    .setOption2Listener(this::rejectRemoteAccessRequest);
            messageDialog = optionsMessageDialogBuilder.build();
            startDialogVisibilityTimer();
            messageDialog.setVisible(true);
        }).start();
    }

    /**
     * The prompt closes and any initialization screen is dismissed before the glass panel appears.
     * If the acceptance cannot be sent, an error is shown, the request is released and false is
     * returned.
     */
    public boolean acceptRemoteAccessRequest(ActionEvent actionEvent) {
        disposeDialog();
        remoteAccessRequestHelper.exitInitScreenIfBeingShown();
        requestStatus = RequestStatus.REQUEST_ACCEPTED;
        remoteAccessRequestUI.popupGlassPanel();
        if (!RemoteSessionController.sendUserResponseForRemoteAccessRequest(correlationId, true)) {
            showErrorMessage(bundle.getString("remote.access.failed"));
            resetRequestDetails();
            remoteAccessRequestUI.disposeAllPanels();
            return false;
        }
        return true;
    }

    //when user rejects the request
    public boolean rejectRemoteAccessRequest(ActionEvent actionEvent) {
        disposeDialog();
        resetRequestDetails();
        return RemoteSessionController.sendUserResponseForRemoteAccessRequest(correlationId, false);
    }

    private RemoteAccessRequestHelper getRemoteAccessHelper() {
        return new RemoteAccessRequestHelper() {
                    @Override
                    public void closeRemoteSession() {
                        closeSession();
                    }

                    @Override
                    public void showErrorMessage(String message) {
                        RemoteAccessRequest.this.showErrorMessage(message);
                    }
                };
    }

    /**
     * Only a pending request is answered. If the rejection cannot be sent, the dialog stays and
     * false is returned; any other status returns true without sending.
     */
    private boolean cancelRequest() {
        LOGGER.info("Canceling the request for remote access with correlationId "
                + correlationId + " as user did not respond");
        if (requestStatus == RequestStatus.AWAITING_USER_RESPONSE) { // request pending
            // is cancellation successful ?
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

    /**
     * A one-shot check after 120000 ms, which is 2 minutes. cancelRequest sends nothing unless the
     * request is still pending, and cancelling the timer afterwards releases its background
     * thread.
     */
    private void startDialogVisibilityTimer() {
        Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                LOGGER.debug("Checking if request is still pending");
                if (messageDialog != null && messageDialog.isVisible()) { // still visible
                    LOGGER.debug("User did not acknowledge the request/message. Request timed out");
                    if (cancelRequest()) {
                        timer.cancel();
                    }
                }
            }
        }, 120000); // 2 minutes:
    }

    /**
     * A null or empty message falls back to the generic error text. Any open dialog is disposed
     * first, so messageDialog holds only this one.
     */
    private void showErrorMessage(String message) {
        String messageText = (message != null && !message.isEmpty())
                ? message : bundle.getString("remote.access.error");
        OptionsMessageDialogBuilder builder = new OptionsMessageDialogBuilder()
                .setTextMessage(messageText)
                .setTitle(bundle.getString("error"))
                .setOption1Text(bundle.getString("ok.button"))
                .setOption1Listener(actionEvent -> disposeDialog());
        if (messageDialog != null) {
            disposeDialog();
        }
        messageDialog = builder.build();
        startDialogVisibilityTimer();
        messageDialog.setVisible(true);
    }

    private void disposeDialog() {
        // Set to null after disposal, which is what the visibility timer and showErrorMessage test
        // for.
        if (messageDialog != null) {
            messageDialog.dispose();
            messageDialog = null;
        }
    }

    public enum RequestStatus {
        IDLE, AWAITING_USER_RESPONSE, REQUEST_ACCEPTED, SESSION_ACTIVE
    }
}
