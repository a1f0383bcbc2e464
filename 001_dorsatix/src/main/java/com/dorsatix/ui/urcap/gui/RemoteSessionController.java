package com.dorsatix.ui.urcap.gui;

import com.dorsatix.infrastructure.IoT.TelemetryXmlRpcDaemonInterface;
import com.dorsatix.ui.urcap.gui.installers.InstallationFactory;
import com.dorsatix.ui.urcap.gui.installers.VncInstaller;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteSessionController {

    private static VncInstaller vncInstaller = InstallationFactory.getVncInstaller();
    private static TelemetryXmlRpcDaemonInterface daemonInterface =
            TelemetryXmlRpcDaemonInterface.getInstance();

    private static final Logger LOGGER = LoggerFactory.getLogger(RemoteSessionController.class.getName());

    public static boolean startTunnelCreation(UUID correlationId, String domain) {
        LOGGER.info("Starting remote access session with correlationId: " + correlationId);
        if (vncInstaller.enableVnc()) { //trying to enable vncServer
            LOGGER.info("VNC is enabled for remote access, creating tunnel now..");
            return createTunnel(correlationId, domain);
        }
        return false;
    }

    public static boolean stopSession(UUID correlationId) {
        boolean result = false;
        try {
            result = vncInstaller.disableVnc();
        } catch (Exception e){
            LOGGER.error("Failed to disable VNC ", e);
        }
        return result && closeRemoteAccessTunnel(correlationId);
    }

    public static boolean isx11vncRunning() {
        return vncInstaller.isx11vncRunning();
    }
    
    public static boolean hasClientConnectedToVncServer() {
        return vncInstaller.hasClientConnectedToVncServer();
    }

    public static boolean sendUserResponseForRemoteAccessRequest(UUID correlationId, boolean isAccepted) {
        try {
            daemonInterface.sendAllowAccessResponse(correlationId, isAccepted);
            return true;
        } catch (Exception e) {
            LOGGER.error("Failed to send request response to IoTHub ", e.getMessage());
        }
        return false;
    }

    public static void sendClientConnectedEventForRemoteAccess(UUID correlationId) {
        try {
            daemonInterface.sendRemoteAccessClientConnectedEvent(correlationId);
        } catch (Exception e) {
            LOGGER.error("Failed to send client connected event to IoTHub ", e.getMessage());
        }
    }

    private static boolean createTunnel(UUID correlationId, String domain) {
        try {
            return daemonInterface.createTunnel(correlationId, domain);
        } catch (Exception e) {
            LOGGER.error("Failed to create tunnel for remote access ", e.getMessage());
        }
        return false;
    }

    public static boolean closeRemoteAccessTunnel(UUID correlationId) {
        try {
            daemonInterface.closeRemoteAccessTunnel(correlationId);
            return true;
        } catch (Exception e) {
            LOGGER.error("Failed to close Remote Access Tunnel ", e.getMessage());
        }
        return false;
    }
}
