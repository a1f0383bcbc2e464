package com.dorsatix.ui.api.controllers;

import com.dorsatix.application.ApplicationSettings;
import com.dorsatix.application.utils.JsonObjectMapper;
import com.dorsatix.infrastructure.IoT.TelemetryXmlRpcDaemonInterface;
import com.dorsatix.infrastructure.IoT.UnknownResponseException;
import com.dorsatix.ui.api.HttpExchangeExtensions;
import com.dorsatix.ui.api.responses.MessageResponse;
import com.dorsatix.ui.urcap.gui.impl.Directories;
import com.dorsatix.ui.urcap.gui.impl.ExportFileUtility;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ResourceBundle;

import lombok.extern.slf4j.Slf4j;

import org.apache.xmlrpc.XmlRpcException;

@Slf4j
public class ApiServiceFileController {
    private final TelemetryXmlRpcDaemonInterface daemonInterface;
    ResourceBundle bundle;

    public ApiServiceFileController() {
        this.daemonInterface = TelemetryXmlRpcDaemonInterface.getInstance();
        bundle = ApplicationSettings.Instance().getBundle();
    }

    public void handleCopyServiceFileToUSBRequest(HttpExchange exchange) throws IOException {
        bundle = ApplicationSettings.Instance().getBundle();
        String requestMethod = exchange.getRequestMethod();
        if (!"POST".equals(requestMethod)) {
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_BAD_METHOD, -1);
            exchange.close();
            return;
        }

        if (!Directories.isUSBAttached()) {
            sendErrorResponse(bundle.getString("export.no.usb"), exchange);
            return;
        }

        try {
            String zipFileAbsPath = ExportFileUtility.getServiceFileZipName();

            daemonInterface.generateServiceFileForUSB(zipFileAbsPath);

            boolean fileCopied = ExportFileUtility.copyFile(new File("/data/myUR/ur_service/" + zipFileAbsPath + ".zip"));

            if (!fileCopied) {
                sendErrorResponse(bundle.getString("export.service.error.usb.copy.space"), exchange);
                return;
            }

            MessageResponse response = new MessageResponse(bundle.getString("export.service.usb.success"));
            byte[] bytes = JsonObjectMapper.ObjectMapper().writeValueAsBytes(response);
            HttpExchangeExtensions.SendResponse(exchange, 200, bytes);
            exchange.close();

        } catch (XmlRpcException | UnknownResponseException e) {
            log.error("Error generating service file" + e.getMessage());
            sendErrorResponse(getErrorMessage(e.getMessage()), exchange);
        }
    }

    private void sendErrorResponse(String message, HttpExchange exchange) throws IOException {

        MessageResponse response = new MessageResponse(message);
        byte[] bytes = JsonObjectMapper.ObjectMapper().writeValueAsBytes(response);
        HttpExchangeExtensions.SendResponse(exchange, 500, bytes);
        exchange.close();
    }

    private String getErrorMessage(String message) {

        if (message.contains("INSUFFICIENT_DISK_SPACE")) {
            return bundle.getString("export.service.error.disk.space");
        }

        if (message.contains("ROBOT_NOT_MOVING")) {
            return bundle.getString("export.service.error.robot.not.moving");
        }

        if (message.contains("RTDE_DATA_EXTRACTION_FAILED")) {
            return bundle.getString("export.service.error.rtde");
        }

        return message;
    }
}
