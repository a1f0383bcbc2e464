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

public class ApiRemoteAccessController {

    public HttpHandler handleRequestRemoteAccess(){
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if ("POST".equals(exchange.getRequestMethod())) {
                    InputStream requestBody = exchange.getRequestBody();
                    try {
                        JSONParser jsonParser = new JSONParser();
                        JSONObject jsonObject = (JSONObject) jsonParser.parse(
                                new InputStreamReader(requestBody, "UTF-8"));
                        String requesterName = jsonObject.get("requesters_name").toString();
                        String oneTimePassword = jsonObject.get("one_time_password").toString();
                        String domain = jsonObject.get("domain").toString();

                        boolean isRobotModeValidated = false;
                        DashboardServer dashboardServer = DashboardServer.getInstance();
                        if(dashboardServer.isConnected()){
                            String robotMode = dashboardServer.execute("robotmode");
                            if(robotMode.contains("POWER_OFF")){
                                isRobotModeValidated = true;
                            }
                        }

                        if(!isRobotModeValidated) {
                            MessageResponse response = new MessageResponse("Robot needs to be powered off to initiate remote access.");
                            byte[] bytes = JsonObjectMapper.ObjectMapper().writeValueAsBytes(response);
                            HttpExchangeExtensions.SendResponse(exchange, 409, bytes);
                        } else {
                            UUID correlationId = UUID.randomUUID();
                            RemoteAccessRequest remoteAccessRequest = new RemoteAccessRequest(correlationId,requesterName, oneTimePassword, domain);
                            boolean requestInitiated  = remoteAccessRequest.requestAccess();

                            MessageResponse response = new MessageResponse(correlationId.toString());
                            byte[] bytes = JsonObjectMapper.ObjectMapper().writeValueAsBytes(response);
                            if(requestInitiated){
                                HttpExchangeExtensions.SendResponse(exchange, 200, bytes);
                            } else {
                                //Unexpected error trying to initiate remote access request
                                exchange.sendResponseHeaders(500, -1);
                            }
                        }

                    } catch(Exception ex) {
                        exchange.sendResponseHeaders(400, -1 );
                    }
                } else {
                    exchange.sendResponseHeaders(405, -1);
                }
                exchange.close();
            }
        };
    }

    public HttpHandler handleRequestRemoteAccessStatus(){
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if ("GET".equals(exchange.getRequestMethod())) {
                    InputStream requestBody = exchange.getRequestBody();
                    JSONParser jsonParser = new JSONParser();
                    try {
                        JSONObject jsonObject = (JSONObject) jsonParser.parse(
                                new InputStreamReader(requestBody, "UTF-8"));
                        String requestId = jsonObject.get("request_id").toString();

                        RemoteAccessRequest activeRequest = RemoteAccessRequest.getActiveRequest();
                        String status = activeRequest != null
                                ? activeRequest.getRequestStatus().toString()
                                : "REQUEST_NOT_FOUND";
                        MessageResponse response = new MessageResponse(status);
                        byte[] bytes = JsonObjectMapper.ObjectMapper().writeValueAsBytes(response);
                        HttpExchangeExtensions.SendResponse(exchange, 200, bytes);

                    } catch(Exception ex) {
                            exchange.sendResponseHeaders(400, -1 );
                    }
                } else {
                    exchange.sendResponseHeaders(405, -1);
                }
                exchange.close();
            }
        };
    }

    public HttpHandler handleEndRemoteSession(){
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if ("POST".equals(exchange.getRequestMethod())){
                    try {
                        RemoteAccessRequest activeRequest = RemoteAccessRequest.getActiveRequest();
                        if(activeRequest != null){
                            activeRequest.tryCloseSession();
                        }
                        MessageResponse response = new MessageResponse("Session has ended");
                        byte [] bytes = JsonObjectMapper.ObjectMapper().writeValueAsBytes(response);
                        HttpExchangeExtensions.SendResponse(exchange,200,bytes);
                    } catch(Exception e){
                        exchange.sendResponseHeaders(400, -1);
                    }
                }
                else {
                    exchange.sendResponseHeaders(405, -1);
                }
                exchange.close();
            }
        };
    }
}
