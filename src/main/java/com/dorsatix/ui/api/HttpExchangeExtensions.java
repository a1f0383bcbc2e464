package com.dorsatix.ui.api;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Helpers for answering the requests of the API server.
 */
public class HttpExchangeExtensions {

    /**
     * Sends a JSON response with the given status code and body.
     *
     * @param exchange   the exchange to answer
     * @param statusCode the HTTP status code
     * @param body       the JSON body
     * @throws IOException if the response cannot be written
     */
    public static void SendResponse(HttpExchange exchange, int statusCode, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        // An empty body gives length 0, which HttpExchange treats as a chunked body rather than no
        // body.
        exchange.sendResponseHeaders(statusCode, body.length);
        OutputStream outputStream = exchange.getResponseBody();
        try {
            outputStream.write(body);
        } finally {
            // Closing the body stream also completes the exchange.
            outputStream.close();
        }
    }
}
