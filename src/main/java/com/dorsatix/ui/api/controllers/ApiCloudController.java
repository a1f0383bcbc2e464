/*
 * Builds the HTTP handler that queues a named JSON message for the cloud service. A POST body must
 * be a JSON object with a name and an object-valued payload. The payload is serialized back to a
 * JSON string, and both values go into a CustomUrCapMessage handed to the service. Replies are
 * JSON MessageResponse bodies with texts from the application's resource bundle, and the exchange
 * is closed after each reply.
 */
package com.dorsatix.ui.api.controllers;

import com.dorsatix.application.ApplicationSettings;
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
import java.util.ResourceBundle;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ApiCloudController
{
    ICloudService cloudService;

    public ApiCloudController(ICloudService cloudService)
    {
        this.cloudService = cloudService;
    }

    public HttpHandler handleSendToCloud()
    {
        return new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                if ("POST".equals(exchange.getRequestMethod()))
                {
                    InputStream requestBody = exchange.getRequestBody();

                    // Fetched before the try so both the success branch and the error branch can
                    // look up their texts.
                    ResourceBundle bundle = ApplicationSettings.Instance().getBundle();

                    try
                    {
                        // Create a JSON parser
                        JSONParser jsonParser = new JSONParser();
                        JSONObject jsonObject = (JSONObject) jsonParser.parse(
                                new InputStreamReader(requestBody, "UTF-8"));

                        // A missing name gives a NullPointerException and a non-object payload a
                        // ClassCastException; both, like malformed JSON, fall through to the
                        // generic catch and get a 400.
                        cloudService.AddCustomUrCapMessageToQueue(new CustomUrCapMessage(
                                jsonObject.get("name").toString(),
                                ((JSONObject) jsonObject.get("payload")).toJSONString()
                                ));

                        var successResponse = new MessageResponse(
                                bundle.getString("cloud.api.message.send"));


                        var payload = JsonObjectMapper.ObjectMapper().writeValueAsBytes(successResponse);

                        HttpExchangeExtensions.SendResponse(exchange, 200, payload);
                    }
                    catch (SourceNotConnectedException ex)
                    {
                        // Queueing can fail with SourceNotConnectedException; unlike other
                        // failures, this 400 carries a localized message body, which is also
                        // printed to standard output.
                        var errorMessage = bundle.getString("cloud.api.message." +
                                "send.error");
                        System.out.println(errorMessage);

                        var errorResponse = new MessageResponse(errorMessage);
                        var payload = JsonObjectMapper.ObjectMapper().writeValueAsBytes(errorResponse);

                        HttpExchangeExtensions.SendResponse(exchange, 400, payload);
                    }
                    catch (Exception e)
                    {
                        // A length of -1 sends headers with no body, so this 400 gives no reason.
                        exchange.sendResponseHeaders(400, -1); // Bad request
                    }
                }
                else
                {
                    exchange.sendResponseHeaders(405, -1); // Method not allowed
                }

                exchange.close();
            }
        };
    }
}
