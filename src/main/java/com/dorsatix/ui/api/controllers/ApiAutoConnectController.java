/*
 * Handles HTTP requests that start robot auto-connect: a POST calls startAutoConnect on an
 * AutoConnectTelemetryRequest built once from the given TelemetryManager and answers 200, and any
 * other method gets 405. Both replies are a JSON MessageResponse written through the shared
 * mapper, and the exchange is closed at the end of either branch.
 */
package com.dorsatix.ui.api.controllers;

import com.dorsatix.application.utils.JsonObjectMapper;
import com.dorsatix.ui.api.HttpExchangeExtensions;
import com.dorsatix.ui.api.responses.MessageResponse;
import com.dorsatix.ui.urcap.gui.impl.AutoConnectTelemetryRequest;
import com.dorsatix.ui.urcap.gui.telemetry.TelemetryManager;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ApiAutoConnectController {

    private final AutoConnectTelemetryRequest autoConnectTelemetryRequest;

    public ApiAutoConnectController(TelemetryManager telemetryManager) {
        this.autoConnectTelemetryRequest = new AutoConnectTelemetryRequest(telemetryManager);
    }

    public void handleAutoConnect(HttpExchange exchange) throws IOException {
        if ("POST".equals(exchange.getRequestMethod())) {
            // Runs before any reply is written, so a 200 is only sent after this call returns
            // normally.
            autoConnectTelemetryRequest.startAutoConnect();

            MessageResponse response = new MessageResponse("AutoConnect started successfully.");
            byte[] bytes = JsonObjectMapper.ObjectMapper().writeValueAsBytes(response);
            HttpExchangeExtensions.SendResponse(exchange, 200, bytes);
        } else {
            MessageResponse response = new MessageResponse("Method not allowed.");
            byte[] bytes = JsonObjectMapper.ObjectMapper().writeValueAsBytes(response);
            HttpExchangeExtensions.SendResponse(exchange, 405, bytes);
        }
        exchange.close();
    }
}
