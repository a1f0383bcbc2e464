package com.dorsatix.ui.urcap.gui;

import com.dorsatix.infrastructure.IoT.TelemetryXmlRpcDaemonInterface;
import com.dorsatix.ui.urcap.gui.installers.InstallationFactory;
import com.dorsatix.ui.urcap.gui.installers.VncInstaller;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controls the remote session on this cobot:
 * tunnel creation and destruction, and allowing or denying access.
 */
public class RemoteSessionController {
    private static VncInstaller vncInstaller = InstallationFactory.getVncInstaller();
    private static TelemetryXmlRpcDaemonInterface daemonInterface = TelemetryXmlRpcDaemonInterface.getInstance();
    private static final Logger LOGGER = LoggerFactory.getLogger(RemoteSessionController.class.getName());

    /**
     * Enabling VNC comes first; if it fails, the daemon is never asked for a tunnel. An exception
     * from enableVnc is not caught here and reaches the caller.
     */
    public static boolean startTunnelCreation(UUID correlationId, String domain){
        LOGGER.info("Starting remote access session with correlationId: {}", correlationId);
        // enable vnc server daemon
        if(vncInstaller.enableVnc()) {
            LOGGER.info("VNC is enabled for remote access, creating tunnel now..");
            return createTunnel(correlationId, domain);
        }
        return false;
    }

    public static boolean stopSession(UUID correlationId) {
        boolean result = false;
        // A VNC disable failure, whether false or thrown, only sets the result. The tunnel is
        // still closed because the close call is evaluated before the && on result.
        try {
            result = vncInstaller.disableVnc();
        } catch (Exception e) {
            LOGGER.error("Failed to disable VNC", e);
        }
        //clear port forwarding
        return (closeRemoteAccessTunnel(correlationId) && result);
    }

    public static boolean isx11vncRunning() {
        return vncInstaller.isx11vncRunning();
    }

    public static boolean hasClientConnectedToVncServer() {
        return vncInstaller.hasClientConnectedToVncServer();
    }

    public static boolean enableViewOnlyMode() {
        return vncInstaller.enableViewOnlyMode();
    }

    public static boolean disableViewOnlyMode() {
        return vncInstaller.disableViewOnlyMode();
    }

    public static boolean checkViewOnlyMode() {
        return vncInstaller.isViewOnlyMode();
    }


    /**
     * Sends the user's answer to the remote access request to IoTHub.
     * @return True if the response was sent, false otherwise
     */
    public static boolean sendUserResponseForRemoteAccessRequest(UUID correlationId, boolean isAccepted) {
        // Any exception from the daemon becomes false, so callers get one boolean and never an
        // exception.
        try {
            daemonInterface.sendAllowAccessResponse(correlationId, isAccepted);
        } catch (Exception e) {
            LOGGER.error("Failed to send request response to IoTHub", e);
            return false;
        }
        return true;
    }

    /**
     * Sends a notification to IoTHub when a client connects to the VNC server.
     */
    public static void sendClientConnectedEventForRemoteAccess(UUID correlationId){
        try {
            // Failures are only logged. The caller gets no signal that the event was lost.
            daemonInterface.sendRemoteAccessClientConnectedEvent(correlationId);
        } catch (Exception e) {
            LOGGER.error("Failed to send client connected event to IoTHub", e);
        }
    }

    /**
     * Tells the daemon to create the tunnel to allow remote access
     * @return true if the daemon created the tunnel, false otherwise
     */
    private static boolean createTunnel(UUID correlationId, String domain){
        //call daemon to open port forward
        try {
            // Every daemon exception is logged and returned as false, like a tunnel the daemon
            // refused.
            return daemonInterface.createTunnel(correlationId, domain);
        } catch (Exception e) {
            LOGGER.error("Failed to create tunnel for remote access", e);
            return false;
        }
    }

    /**
     * True means only that the daemon call returned without throwing. The call gives no result to
     * inspect.
     */
    public static boolean closeRemoteAccessTunnel(UUID correlationId) {
        //call daemon to close port forward
        try {
            daemonInterface.closeRemoteAccessTunnel(correlationId);
            return true;
        } catch (Exception e) {
            LOGGER.error("Failed to close Remote Access Tunnel", e);
            return false;
        }
    }
}
