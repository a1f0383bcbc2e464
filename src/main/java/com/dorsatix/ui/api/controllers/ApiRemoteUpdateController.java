/*
 * Builds two HTTP handlers that pass remote update notifications on to the URCap user interface.
 * Each handler accepts only POST with a JSON object body, reads a version string from it and
 * triggers a notification. On success it replies 200 with a JSON MessageResponse holding a newly
 * generated random UUID. A false result from the notification gives 500, malformed bodies or
 * missing fields give a 400 with no body, and other methods get 405. The exchange is closed
 * afterwards in each of these cases.
 */
package com.dorsatix.ui.api.controllers;

import com.dorsatix.application.utils.JsonObjectMapper;
import com.dorsatix.ui.api.HttpExchangeExtensions;
import com.dorsatix.ui.api.responses.MessageResponse;
import com.dorsatix.ui.urcap.gui.RemoteSoftwareUpdateRequest;
import com.dorsatix.ui.urcap.gui.RemoteURCapUpdateNotification;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.UUID;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ApiRemoteUpdateController
{
    /**
     * Handler for URCap update notifications; the body must carry latestUrCapVersion.
     */
    public HttpHandler handleUrcapUpdateNotificationRequest()
    {
        return new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                if ("POST".equals(exchange.getRequestMethod()))
                {
                    InputStream requestBody = exchange.getRequestBody();

                    try
                    {
                        // Create a JSON parser
                        JSONParser jsonParser = new JSONParser();
                        JSONObject jsonObject = (JSONObject) jsonParser.parse(
                                new InputStreamReader(requestBody, "UTF-8"));

                        // A missing latestUrCapVersion key makes get return null, so toString
                        // throws and the request ends as a 400.
                        String newVersion = jsonObject.get("latestUrCapVersion").toString();

                        // The correlation id is created for each request and only returned to the
                        // caller; it is not passed to the notification.
                        UUID correlationId = UUID.randomUUID();

                        // The static call reports whether an update request was started; false
                        // leads to a 500 with no body.
                        boolean requestInitiated = RemoteURCapUpdateNotification.notifyUpdateURCap(newVersion);
                        if (requestInitiated)
                        {
                            MessageResponse response = new MessageResponse(correlationId.toString());
                            byte[] bytes =
                                    JsonObjectMapper.ObjectMapper().writeValueAsBytes(response);

                            HttpExchangeExtensions.SendResponse(exchange, 200, bytes);

                        }
                        else
                        {
                            exchange.sendResponseHeaders(500, -1); // Internal Server Error
                        }
                    }
                    catch (Exception e)
                    {
                        // Parse errors, a non-object body and missing fields all end up here.
                        exchange.sendResponseHeaders(400, -1); // Bad Request
                    }
                }
                else
                {
                    exchange.sendResponseHeaders(405, -1); // Method Not Allowed
                }

                exchange.close();
            }
        };
    }

    /**
     * Same flow as the URCap handler, but it reads target_version and creates a new
     * RemoteSoftwareUpdateRequest for each call.
     */
    public HttpHandler handleSoftwareUpdateNotificationRequest()
    {
        return new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                if ("POST".equals(exchange.getRequestMethod()))
                {
                    InputStream requestBody = exchange.getRequestBody();

                    try
                    {
                        // Create a JSON parser
                        JSONParser jsonParser = new JSONParser();
                        JSONObject jsonObject = (JSONObject) jsonParser.parse(
                                new InputStreamReader(requestBody, "UTF-8"));

                        String newVersion = jsonObject.get("target_version").toString();

                        UUID correlationId = UUID.randomUUID();

                        RemoteSoftwareUpdateRequest remoteSoftwareUpdateRequest = new RemoteSoftwareUpdateRequest(newVersion);
                        // A false result gets a 500 with a fixed message body saying an earlier
                        // request still awaits the user's answer, unlike the bodiless 500 of the
                        // URCap handler.
                        boolean requestInitiated = remoteSoftwareUpdateRequest.notifySoftwareUpdateRequested();
                        if (requestInitiated)
                        {
                            MessageResponse response = new MessageResponse(correlationId.toString());
                            byte[] bytes =
                                    JsonObjectMapper.ObjectMapper().writeValueAsBytes(response);

                            HttpExchangeExtensions.SendResponse(exchange, 200, bytes);

                        }
                        else
                        {
                            MessageResponse response = new MessageResponse("Software update request already in progress, waiting for user response");
                            byte[] bytes = JsonObjectMapper.ObjectMapper().writeValueAsBytes(response);
                            HttpExchangeExtensions.SendResponse(exchange, 500, bytes);
                        }
                    }
                    catch (Exception e)
                    {
                        exchange.sendResponseHeaders(400, -1); // Bad Request
                    }
                }
                else
                {
                    exchange.sendResponseHeaders(405, -1); // Method Not Allowed
                }

                exchange.close();
            }
        };
    }
}
