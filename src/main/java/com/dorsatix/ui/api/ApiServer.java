/*
 * Runs an embedded HTTP server that maps fixed /api paths to handlers on six controllers. The
 * constructor binds the port, builds the controllers, passing a new CloudService and the given
 * TelemetryManager where needed, and registers every context. After that, startServer only has to
 * begin listening and stopServer halts it.
 */
package com.dorsatix.ui.api;

import com.dorsatix.infrastructure.services.CloudService;
import com.dorsatix.ui.api.controllers.ApiAutoConnectController;
import com.dorsatix.ui.api.controllers.ApiCloudController;
import com.dorsatix.ui.api.controllers.ApiRemoteAccessController;
import com.dorsatix.ui.api.controllers.ApiRemoteUpdateController;
import com.dorsatix.ui.api.controllers.ApiServiceFileController;
import com.dorsatix.ui.api.controllers.ApiVariablesController;
import com.dorsatix.ui.urcap.gui.telemetry.TelemetryManager;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public class ApiServer {
    private final HttpServer server;
    ApiVariablesController variablesController;
    ApiCloudController cloudController;
    ApiRemoteAccessController remoteAccessController;
    ApiRemoteUpdateController remoteUpdateController;
    ApiAutoConnectController connectionController;
    ApiServiceFileController serviceFileController;

    /**
     * The port is bound here, so an IOException is thrown during construction if port 36011 cannot
     * be bound; a backlog of 0 leaves the queue length to the system default.
     */
    public ApiServer(TelemetryManager telemetryManager) throws IOException {
        int serverPort = 36011;
        server = HttpServer.create(new InetSocketAddress(serverPort),0);

        variablesController = new ApiVariablesController();
        cloudController = new ApiCloudController(new CloudService());
        remoteAccessController = new ApiRemoteAccessController();
        remoteUpdateController = new ApiRemoteUpdateController();
        connectionController = new ApiAutoConnectController(telemetryManager);
        serviceFileController = new ApiServiceFileController();

        setupServerEndpoints();
    }

    /**
     * Contexts match requests by path prefix. Entries written as method calls, such as
     * handleSendToCloud(), run once here and register the handler they return, while method
     * references call the controller method on each request.
     */
    private void setupServerEndpoints() {
        server.createContext("/api/get-global-variables", variablesController::handleGetGlobalVariables);
        server.createContext("/api/get-program-variables", variablesController::handleGetProgramVariables);
        server.createContext("/api/send-to-cloud", cloudController.handleSendToCloud());
        server.createContext("/api/request-remote-access", remoteAccessController.handleRequestRemoteAccess());
        server.createContext("/api/request-start-remote-access-session", remoteAccessController.handleRequestRemoteAccessStartSession());
        server.createContext("/api/request-remote-access-status", remoteAccessController.handleRequestRemoteAccessStatus());
        server.createContext("/api/end-remote-session", remoteAccessController.handleEndRemoteSession());
        server.createContext("/api/remote-access-request/resolve", remoteAccessController::handleRemoteAccessRequestResolve);
        server.createContext("/api/notify-urcap-update-available", remoteUpdateController.handleUrcapUpdateNotificationRequest());
        server.createContext("/api/notify-software-update-requested", remoteUpdateController.handleSoftwareUpdateNotificationRequest());
        server.createContext("/api/service-file/copy-to-usb", serviceFileController::handleCopyServiceFileToUSBRequest);
        server.createContext("/api/service-file/extract", serviceFileController::handleExtractServiceFile);
        server.createContext("/api/auto-connect", connectionController::handleAutoConnect);

        // With no executor set, requests are handled on the thread that start creates, so handlers
        // run one at a time.
        server.setExecutor(null); // creates a default executor
    }

    public void startServer() {
        server.start();
    }

    public void stopServer() {
        // A delay of 0 stops at once without waiting for open exchanges to finish; a stopped
        // HttpServer cannot be started again.
        server.stop(0);
    }
}
