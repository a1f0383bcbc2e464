package com.dorsatix.ui.api.controllers;

import com.dorsatix.application.utils.JsonObjectMapper;
import com.dorsatix.infrastructure.IoT.DashboardServer;
import com.dorsatix.ui.api.HttpExchangeExtensions;
import com.dorsatix.ui.api.responses.MessageResponse;
import com.dorsatix.ui.urcap.gui.RemoteAccessRequest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.UUID;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiRemoteAccessController
{

    private static final Logger LOGGER = LoggerFactory.getLogger(ApiRemoteAccessController.class.getName());
    public HttpHandler handleRequestRemoteAccess()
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

                        String requesterName = jsonObject.get("requesters_name").toString();

                        boolean isRobotModeValidated = false;

                        DashboardServer dashboardServer = DashboardServer.getInstance();
                        if (dashboardServer.isConnected())
                        {
                            String robotMode = dashboardServer.execute("robotmode");
                            if (robotMode.contains("POWER_OFF"))
                            {
                                isRobotModeValidated = true;
                            }
                        }
                        else
                        {
                            LOGGER.error("Failed to connect to the robot dashboard server.");
                        }

                        if(!isRobotModeValidated)
                        {
                            MessageResponse response =
                                    new MessageResponse("Robot needs to be " +
                                            "powered off to initiate remote access.");
                            byte[] bytes =
                                    JsonObjectMapper.ObjectMapper().writeValueAsBytes(response);

                            HttpExchangeExtensions.SendResponse(exchange, 409, bytes);

                        }
                        else
                        {
                            UUID correlationId = UUID.randomUUID();
                            RemoteAccessRequest remoteAccessRequest = new RemoteAccessRequest(correlationId,
                                    requesterName);

                            boolean requestInitiated = remoteAccessRequest.requestAccess();
                            MessageResponse response = new MessageResponse(correlationId.toString());
                            byte[] bytes = JsonObjectMapper.ObjectMapper().writeValueAsBytes(response);

                            // Send the response back
                            if (requestInitiated)
                            {
                                HttpExchangeExtensions.SendResponse(exchange, 200, bytes);
                            }
                            else
                            {
                                exchange.sendResponseHeaders(500, -1); // Internal Server Error
                            }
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

    public HttpHandler handleRequestRemoteAccessStartSession()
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
                        JSONObject jsonObject = (JSONObject) jsonParser.parse(new InputStreamReader(requestBody,
                                "UTF-8"));

                        String requesterName = jsonObject.get("requesters_name").toString();
                        String domain = jsonObject.get("domain").toString();

                        RemoteAccessRequest activeRequest = RemoteAccessRequest.getActiveRequest();

                        if (activeRequest != null)
                        {
                            if(activeRequest.getRequesterEmail().equals(requesterName))
                            {
                                if (activeRequest.getRequestStatus().equals(RemoteAccessRequest.RequestStatus.REQUEST_ACCEPTED))
                                {
                                    activeRequest.tryToStartSession(domain);
                                }
                            }
                        }

                        String correlationId = activeRequest.getCorrelationId().toString();
                        MessageResponse response =  new MessageResponse(correlationId);
                        byte[] bytes = JsonObjectMapper.ObjectMapper().writeValueAsBytes(response);
                        HttpExchangeExtensions.SendResponse(exchange, 200, bytes);
                    }
                    catch (Exception e)
                    {
                        LOGGER.error("Error starting remote access session", e);
                        MessageResponse response = new MessageResponse(e.getMessage());
                        byte[] bytes = JsonObjectMapper.ObjectMapper().writeValueAsBytes(response);
                        HttpExchangeExtensions.SendResponse(exchange, 409, bytes);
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

    public HttpHandler handleRequestRemoteAccessStatus()
    {
        return new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                if ("GET".equals(exchange.getRequestMethod()))
                {
                    InputStream requestBody = exchange.getRequestBody();
                    // Create a JSON parser
                    JSONParser jsonParser = new JSONParser();

                    try
                    {
                        JSONObject jsonObject = (JSONObject) jsonParser.parse(new InputStreamReader(requestBody,
                                "UTF-8"));

                        // Requests without a request id are rejected
                        jsonObject.get("request_id").toString();

                        String status;
                        RemoteAccessRequest activeRequest = RemoteAccessRequest.getActiveRequest();

                        if (activeRequest != null)
                        {
                            status = activeRequest.getRequestStatus().toString();
                        }
                        else
                        {
                            status= "REQUEST_NOT_FOUND";
                        }

                        MessageResponse response = new MessageResponse(status);
                        byte[] bytes = JsonObjectMapper.ObjectMapper().writeValueAsBytes(response);
                        HttpExchangeExtensions.SendResponse(exchange, 200, bytes);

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

    public HttpHandler handleEndRemoteSession()
    {
        return new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                if ("POST".equals(exchange.getRequestMethod()))
                {
                    try
                    {
                        RemoteAccessRequest activeRequest = RemoteAccessRequest.getActiveRequest();

                        if (activeRequest != null)
                        {
                            LOGGER.info("Ending remote access session with correlationId: " + activeRequest.getCorrelationId());
                            activeRequest.tryCloseSession();
                        }

                        MessageResponse response = new MessageResponse("Session has ended");
                        byte[] bytes = JsonObjectMapper.ObjectMapper().writeValueAsBytes(response);
                        HttpExchangeExtensions.SendResponse(exchange, 200, bytes);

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
