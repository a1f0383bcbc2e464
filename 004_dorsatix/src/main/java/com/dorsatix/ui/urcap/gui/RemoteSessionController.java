package com.dorsatix.ui.urcap.gui;

import com.dorsatix.infrastructure.IoT.TelemetryXmlRpcDaemonInterface;
import com.dorsatix.ui.urcap.gui.installers.InstallationFactory;
import com.dorsatix.ui.urcap.gui.installers.VncInstaller;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteSessionController {

    private static VncInstaller vncInstaller = InstallationFactory.getVncInstaller();
    private static TelemetryXmlRpcDaemonInterface daemonInterface = TelemetryXmlRpcDaemonInterface.getInstance();

    private static final Logger LOGGER = LoggerFactory.getLogger(RemoteSessionController.class.getName());

    public static boolean startSession(UUID correlationId, String requester, String otp, String domain) {
        if (vncInstaller.enableVnc(requester, otp)) {
            LOGGER.info("VNC is enabled for remote access, creating tunnel now..");
            return createTunnel(correlationId, requester, otp, domain);
        }
        return false;
    }

    public static boolean stopSession(UUID correlationId) {
        return vncInstaller.disableVnc() && closeRemoteAccessTunnel(correlationId);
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

        } catch (Exception e) {
            LOGGER.error("Failed to send request response to IoTHub {}", e.getMessage());
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static boolean sendClientConnectedEventForRemoteAccess(UUID correlationId) {
        try {
            daemonInterface.sendRemoteAccessClientConnectedEvent(correlationId);

        } catch (Exception e) {
            LOGGER.error("Failed to send request response to IoTHub {}", e.getMessage());
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private static boolean createTunnel(UUID correlationId, String requester, String otp, String domain) {
        try {
            daemonInterface.createTunnel(correlationId, requester, otp, domain);
        } catch (Exception e) {
            LOGGER.error("Failed to create tunnel for remote access {}", e.getMessage());
            return false;
        }
        return true;
    }

    public static boolean closeRemoteAccessTunnel(UUID correlationId) {
        try {
            daemonInterface.closeRemoteAccessTunnel(correlationId);
        } catch (Exception e) {
            LOGGER.error("Failed to close Remote Access Tunnel {}", e.getMessage());
            return false;
        }
        return true;
    }
}
