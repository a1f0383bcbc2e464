/*
 * Serves the service file export: one endpoint copies a generated zip to an attached USB stick,
 * the other streams it back as a download. Both ask the telemetry XML-RPC daemon to generate the
 * zip under a name from ExportFileUtility, then find it under MYUR_ZIPPED_SERVICE_FILE_PATH with a
 * ".zip" suffix. Failures are reported as 500 with a localized message taken from the resource
 * bundle, where known daemon error codes get their own text.
 */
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
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ResourceBundle;

import lombok.extern.slf4j.Slf4j;

import org.apache.xmlrpc.XmlRpcException;

@Slf4j
public class ApiServiceFileController {

    private final TelemetryXmlRpcDaemonInterface daemonInterface = TelemetryXmlRpcDaemonInterface.getInstance();
    /**
     * Reloaded at the start of the USB handler so that it follows the current settings; the
     * download handler uses whatever bundle this field last held when it maps errors.
     */
    ResourceBundle bundle = ApplicationSettings.Instance().getBundle();

    public void handleCopyServiceFileToUSBRequest(HttpExchange exchange) throws IOException {
        bundle = ApplicationSettings.Instance().getBundle();
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }


        // Checked before the daemon is asked, so no service file is generated when no stick is
        // present.
        if (!Directories.isUSBAttached()) {
            sendErrorResponse(bundle.getString("export.no.usb"), exchange);
            return;
        }

        try {
            final String zipFileName = ExportFileUtility.getServiceFileZipName();
            daemonInterface.generateServiceFileForUSB(zipFileName);
            // For a zip name "svc" the file read is MYUR_ZIPPED_SERVICE_FILE_PATH + "svc.zip"; a
            // false result is reported as a lack of space on the stick.
            boolean fileCopied = ExportFileUtility.copyFile(new File(ExportFileUtility.MYUR_ZIPPED_SERVICE_FILE_PATH + zipFileName + ".zip"));
            if (!fileCopied) {
                sendErrorResponse(bundle.getString("export.service.error.usb.copy.space"), exchange);
                return;
            }
            final MessageResponse response = new MessageResponse(bundle.getString("export.service.usb.success"));
            final byte[] bytes = JsonObjectMapper.ObjectMapper().writeValueAsBytes(response);
            // The success path closes the exchange after the try, while the error paths close it
            // in sendErrorResponse and return.
            HttpExchangeExtensions.SendResponse(exchange, 200, bytes);
        } catch (XmlRpcException | UnknownResponseException e) {
            log.error("Error generating service file" + e.getMessage());
            sendErrorResponse(getErrorMessage(e.getMessage()), exchange);
            return;
        }

        exchange.close();
    }

    public void handleExtractServiceFile(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        final String zipFileName = ExportFileUtility.getServiceFileZipName();
        // Built before the try so that the finally block can delete the same path.
        File file = new File(ExportFileUtility.MYUR_ZIPPED_SERVICE_FILE_PATH + zipFileName + ".zip");

        try {

            daemonInterface.generateServiceFileForUSB(zipFileName);
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=" + file.getName());
            exchange.getResponseHeaders().add("Content-Type", "application/zip");
            exchange.getResponseHeaders().add("X-Message", "Zip created successfully");

            // The file size is sent as the content length so the client gets an exact byte count
            // for the zip.
            exchange.sendResponseHeaders(200, file.length());
            OutputStream outputStream = exchange.getResponseBody();

            Files.copy(file.toPath(), outputStream);

            outputStream.flush();
            outputStream.close();
            exchange.close();
        } catch (XmlRpcException | UnknownResponseException e) {
            log.error("Error generating service file" + e.getMessage());
            sendErrorResponse(getErrorMessage(e.getMessage()), exchange);
            return;
        } finally {
            // Deletes the zip after streaming and also after a daemon failure, so the archive is
            // not left on disk.
            Files.deleteIfExists(file.toPath());
        }

    }

    /**
     * Always answers 500 and closes the exchange, so each caller returns straight after calling
     * it.
     */
    private void sendErrorResponse(String message, HttpExchange exchange) throws IOException {
        final MessageResponse response = new MessageResponse(message);
        final byte[] bytes = JsonObjectMapper.ObjectMapper().writeValueAsBytes(response);
        HttpExchangeExtensions.SendResponse(exchange, 500, bytes);
        exchange.close();
    }

    /**
     * Checks the daemon message for known codes in the order shown and returns the first matching
     * localized text; any other message is passed through unchanged.
     */
    private String getErrorMessage(String message) {
        if (message.contains("INSUFFICIENT_DISK_SPACE")) {
            return bundle.getString("export.service.error.disk.space");
        } else if (message.contains("ROBOT_NOT_MOVING")) {
            return bundle.getString("export.service.error.robot.not.moving");
        } else if (message.contains("RTDE_DATA_EXTRACTION_FAILED")) {
            return bundle.getString("export.service.error.rtde");
        }
        return message;
    }
}
