/*
 * Serves the HTTP side of a remote access workflow built around one shared active
 * RemoteAccessRequest, which every handler except the first reads through the static
 * getActiveRequest. A caller first requests access, which is only allowed while the dashboard
 * server reports the robot powered off, and gets back a fresh correlation id. The request is then
 * accepted or rejected by the resolve endpoint using that id, its state can be polled, an accepted
 * request can start a session for a domain, and the session can be ended. The handlers answer 405
 * for a wrong method, and most other failures become 400, 409 or 500 with either a JSON message or
 * an empty body.
 */
package com.dorsatix.ui.api.controllers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorsatix.application.utils.JsonObjectMapper;
import com.dorsatix.infrastructure.IoT.DashboardServer;
import com.dorsatix.ui.api.HttpExchangeExtensions;
import com.dorsatix.ui.api.requests.ResolveRemoteAccessRequest;
import com.dorsatix.ui.api.requests.ResolveRemoteAccessRequestAction;
import com.dorsatix.ui.api.responses.MessageResponse;
import com.dorsatix.ui.urcap.gui.RemoteAccessRequest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

@Slf4j
public class ApiRemoteAccessController {

    /**
     * Used only by the resolve handler to bind its body into ResolveRemoteAccessRequest, while the
     * other handlers parse with json-simple and write their replies through the shared
     * JsonObjectMapper.
     */
    private final ObjectMapper objectMapper;

    public ApiRemoteAccessController() {
        objectMapper = new ObjectMapper();
    }

    /**
     * Returns a new handler on each call that, on POST, checks the robot state and opens a new
     * remote access request named after the requester.
     */
    public HttpHandler handleRequestRemoteAccess() {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if ("POST".equals(exchange.getRequestMethod())) {
                    InputStream requestBody = exchange.getRequestBody();

                    try {
                        // Create a JSON parser
                        final JSONParser jsonParser = new JSONParser();
                        // The body must be a JSON object with a "requesters_name" key; a different
                        // top-level type fails the cast and an absent key makes get return null so
                        // toString throws, and both land in the catch below as a 400.
                        final JSONObject jsonObject = (JSONObject) jsonParser.parse(new InputStreamReader(requestBody, StandardCharsets.UTF_8));                      
                        final String requesterName = jsonObject.get("requesters_name").toString();

                        // Starts false so that both a disconnected dashboard server and any mode
                        // other than powered off lead to the 409 reply.
                        boolean isRobotModeValidated = false;

                        final DashboardServer dashboardServer = DashboardServer.getInstance();

                        if (dashboardServer.isConnected()) {
                            // The reply is matched by substring, so any mode text containing
                            // "POWER_OFF" passes the check.
                            final String robotMode = dashboardServer.execute("robotmode");
                            if (robotMode.contains("POWER_OFF")) {
                                isRobotModeValidated = true;
                            }
                        } else {
                            log.error("Failed to connect to the robot dashboard server.");
                        }

                        if (!isRobotModeValidated) {
                            final MessageResponse response = new MessageResponse("Robot needs to be powered off to initiate remote access.");
                            final byte[] bytes = JsonObjectMapper.ObjectMapper().writeValueAsBytes(response);
                            HttpExchangeExtensions.SendResponse(exchange, 409, bytes);
                        } else {
                            // A new random id for each accepted call; it is sent back as the
                            // message so the caller can later resolve the request and start a
                            // session.
                            final UUID correlationId = UUID.randomUUID();
                            final RemoteAccessRequest remoteAccessRequest = new RemoteAccessRequest(correlationId, requesterName);

                            // A false result means the request could not be initiated, which is
                            // answered with 500 and no body, while the id is only sent back on
                            // success.
                            final boolean requestInitiated = remoteAccessRequest.requestAccess();
                            final MessageResponse response = new MessageResponse(correlationId.toString());
                            final byte[] bytes = JsonObjectMapper.ObjectMapper().writeValueAsBytes(response);

                            // Send the response back
                            if (requestInitiated) {
                                HttpExchangeExtensions.SendResponse(exchange, 200, bytes);
                            } else {
                                //Unexpected error trying to initiate remote access request
                                exchange.sendResponseHeaders(500, -1);
                            }
                        }
                    } catch (Exception e) {
                        log.error("Error requesting remote access", e);
                        // Covers parse errors, a missing field and any exception from the
                        // dashboard server or the request object, answered with an empty body.
                        exchange.sendResponseHeaders(400, -1);
                    }
                } else {
                    exchange.sendResponseHeaders(405, -1);
                }
                exchange.close();
            }
        };
    }

    /**
     * Returns a handler that starts a session only when the active request belongs to the named
     * requester and has reached REQUEST_ACCEPTED; the body must carry "requesters_name" and
     * "domain".
     */
    public HttpHandler handleRequestRemoteAccessStartSession() {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if ("POST".equals(exchange.getRequestMethod())) {
                    InputStream requestBody = exchange.getRequestBody();

                    try {
                        // Create a JSON parser
                        final JSONParser jsonParser = new JSONParser();
                        final JSONObject jsonObject = (JSONObject) jsonParser.parse(new InputStreamReader(requestBody, StandardCharsets.UTF_8));
                        final String requesterName = jsonObject.get("requesters_name").toString();
                        final String domain = jsonObject.get("domain").toString();

                        final RemoteAccessRequest remoteAccessRequest = RemoteAccessRequest.getActiveRequest();

                        // The requester name in the body is compared against the stored requester
                        // email, so both must be the same string exactly.
                        if (remoteAccessRequest != null && remoteAccessRequest.getRequesterEmail().equals(requesterName)
                                && remoteAccessRequest
                                        .getRequestStatus()
                                        .equals(RemoteAccessRequest.RequestStatus.REQUEST_ACCEPTED)
                        ) {
                            remoteAccessRequest.tryToStartSession(domain);
                        } else if (remoteAccessRequest != null) {
                            // Thrown for a wrong requester or a status other than accepted; the
                            // catch turns its message into the body of a 409 reply.
                            throw new IllegalStateException("No accepted remote access request of " + requesterName);
                        }

                        // On success the reply carries the active request's correlation id as its
                        // message.
                        final String correlationId = remoteAccessRequest.getCorrelationId().toString();

                        final MessageResponse response = new MessageResponse(correlationId);
                        final byte[] bytes = JsonObjectMapper.ObjectMapper().writeValueAsBytes(response);
                        HttpExchangeExtensions.SendResponse(exchange, 200, bytes);
                    } catch (Exception e) {
                        log.error("Error starting remote access session", e);
                        // Every failure here, parse errors included, is reported as 409 with the
                        // exception message as the JSON message.
                        final MessageResponse response = new MessageResponse(e.getMessage());
                        final byte[] bytes = JsonObjectMapper.ObjectMapper().writeValueAsBytes(response);
                        HttpExchangeExtensions.SendResponse(exchange, 409, bytes);
                    }

                } else {
                    exchange.sendResponseHeaders(405, -1);
                }

                exchange.close();
            }
        };
    }

    /**
     * Returns a handler that, on GET, reads a JSON body containing "request_id" and reports the
     * status of the active request.
     */
    public HttpHandler handleRequestRemoteAccessStatus() {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if ("GET".equals(exchange.getRequestMethod())) {
                    InputStream requestBody = exchange.getRequestBody();

                    // Create a JSON parser
                    final JSONParser jsonParser = new JSONParser();
                    try {
                        final JSONObject jsonObject = (JSONObject) jsonParser.parse(new InputStreamReader(requestBody, StandardCharsets.UTF_8));
                        // Requests without a request id are rejected
                        final String requestId = jsonObject.get("request_id").toString();

                        // TODO: add check for requestId

                        final RemoteAccessRequest remoteAccessRequest = RemoteAccessRequest.getActiveRequest();
                        // The status is the enum constant name, for example REQUEST_ACCEPTED, or
                        // the literal REQUEST_NOT_FOUND when no request is active.
                        final String status = remoteAccessRequest != null ? remoteAccessRequest.getRequestStatus().toString() : "REQUEST_NOT_FOUND";

                        final MessageResponse response = new MessageResponse(status);
                        final byte[] bytes = JsonObjectMapper.ObjectMapper().writeValueAsBytes(response);
                        HttpExchangeExtensions.SendResponse(exchange, 200, bytes);
                    } catch (Exception e) {
                        // A malformed body or missing "request_id" gives 400 with no body and
                        // nothing logged.
                        exchange.sendResponseHeaders(400, -1);
                    }

                } else {
                    exchange.sendResponseHeaders(405, -1);
                }

                exchange.close();
            }
        };
    }

    /**
     * Returns a handler that, on POST, closes the session of the active request without reading
     * any body.
     */
    public HttpHandler handleEndRemoteSession() {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if ("POST".equals(exchange.getRequestMethod())) {
                    try {
                        final RemoteAccessRequest remoteAccessRequest = RemoteAccessRequest.getActiveRequest();
                        // With no active request nothing is closed, yet the reply below is still
                        // 200 "Session has ended".
                        if (remoteAccessRequest != null) {
                            log.info("Ending remote access session with correlationId: {}", remoteAccessRequest.getCorrelationId());
                            remoteAccessRequest.tryCloseSession();
                        }

                        final MessageResponse response = new MessageResponse("Session has ended");
                        final byte[] bytes = JsonObjectMapper.ObjectMapper().writeValueAsBytes(response);
                        HttpExchangeExtensions.SendResponse(exchange, 200, bytes);
                    } catch (Exception e) {
                        log.error("Error ending the remote access session", e);
                        exchange.sendResponseHeaders(400, -1);
                    }
                } else {
                    exchange.sendResponseHeaders(405, -1);
                }
                exchange.close();
            }
        };
    }

    /**
     * Resolves the active request by accepting or rejecting it, taking the exchange directly
     * rather than returning a handler like the methods above.
     */
    public void handleRemoteAccessRequestResolve(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }

        InputStream requestBody = exchange.getRequestBody();
        // Jackson binding failures are not caught in this method and leave it as an IOException
        // before any reply is sent.
        ResolveRemoteAccessRequest resolveRemoteAccessRequest =
                objectMapper.readValue(requestBody, ResolveRemoteAccessRequest.class);

        UUID requestCorrelationId = resolveRemoteAccessRequest.getCorrelationId();
        log.info("Received resolve remote access request with correlationId: {}", requestCorrelationId);

        RemoteAccessRequest remoteAccessRequest = RemoteAccessRequest.getActiveRequest();
        UUID correlationId = remoteAccessRequest != null ? remoteAccessRequest.getCorrelationId() : null;

        // A 400 is sent when no request is active or the body's id differs from the active one, so
        // a decision meant for another request cannot resolve the current one.
        if (remoteAccessRequest == null || !Objects.equals(requestCorrelationId, correlationId)) {
            log.error("CorrelationId does not match active request, current: {}, request: {}",
                    correlationId, requestCorrelationId);

            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }

        boolean success;
        if (resolveRemoteAccessRequest.getAction() == ResolveRemoteAccessRequestAction.REJECT) {
            log.info("Rejecting remote access request");
            // Both branches pass null to the request object and use its boolean result to choose
            // between 200 and 500.
            success = remoteAccessRequest.rejectRemoteAccessRequest(null);
        } else if (resolveRemoteAccessRequest.getAction() == ResolveRemoteAccessRequestAction.ACCEPT) {
            log.info("Accepting remote access request");
            success = remoteAccessRequest.acceptRemoteAccessRequest(null);
        } else {
            // An action that is neither ACCEPT nor REJECT, including a missing one, is answered
            // with 400.
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }

        if (!success) {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
            return;
        }

        // Success is signalled by status alone, with an empty body.
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }
}
