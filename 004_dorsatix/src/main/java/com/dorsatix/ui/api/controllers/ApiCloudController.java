package com.dorsatix.ui.api.controllers;

import com.dorsatix.application.services.ICloudService;
import com.dorsatix.application.utils.JsonObjectMapper;
import com.dorsatix.domain.CustomUrCapMessage;
import com.dorsatix.domain.exceptions.SourceNotConnectedException;
import com.dorsatix.ui.api.HttpExchangeExtensions;
import com.dorsatix.ui.api.responses.MessageResponse;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ApiCloudController {
    ICloudService cloudService;

    public ApiCloudController(ICloudService cloudService){
        this.cloudService = cloudService;
    }

    public HttpHandler handleSendToCloud(){
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if ("POST".equals(exchange.getRequestMethod())) {
                    InputStream requestBody = exchange.getRequestBody();
                    try {
                        JSONParser jsonParser = new JSONParser();
                        JSONObject jsonObject = (JSONObject) jsonParser.parse(
                                new InputStreamReader(requestBody, "UTF-8"));
                        cloudService.AddCustomUrCapMessageToQueue(new CustomUrCapMessage(jsonObject.get("name").toString(),((JSONObject)jsonObject.get("payload")).toJSONString()));
                        MessageResponse response = new MessageResponse("Message Send successfully");
                        byte [] bytes = JsonObjectMapper.ObjectMapper().writeValueAsBytes(response);
                        HttpExchangeExtensions.SendResponse(exchange,200,bytes);
                    } catch (SourceNotConnectedException ex){
                        String msg = "Message could not be send. Please verify that the correct URCap is connected";
                        System.out.println(msg);
                        MessageResponse response = new MessageResponse(msg);
                        byte [] bytes = JsonObjectMapper.ObjectMapper().writeValueAsBytes(response);
                        HttpExchangeExtensions.SendResponse(exchange,400,bytes);
                    } catch(Exception e) {
                        exchange.sendResponseHeaders(400, -1 );
                    }
                } else {
                    exchange.sendResponseHeaders(405, -1);
                }
                exchange.close();
            }
        };
    }
}
