/*
 * Serves two HTTP endpoints that return variable lists as JSON. Each handler accepts only GET: it
 * asks its VariableHandler for an array of VariableModel, wraps the array in a response object,
 * serializes it with the shared JsonObjectMapper and sends status 200. Any other method gets 405.
 */
package com.dorsatix.ui.api.controllers;

import com.dorsatix.application.utils.JsonObjectMapper;
import com.dorsatix.ui.api.HttpExchangeExtensions;
import com.dorsatix.ui.api.handlers.VariableHandler;
import com.dorsatix.ui.api.responses.AllVariableResponse;
import com.dorsatix.ui.api.responses.GetGlobalVariablesResponse;
import com.dorsatix.ui.api.responses.VariableModel;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ApiVariablesController {
    /**
     * One VariableHandler is created per controller and is used by both handlers.
     */
    private final VariableHandler variableHandler = new VariableHandler();

    public void handleGetGlobalVariables(HttpExchange exchange) throws IOException {
        if("GET".equals(exchange.getRequestMethod())){
            VariableModel[] globalVariables = variableHandler.getGlobalVariables();
            for(VariableModel globalVariable:globalVariables){
                // Each global variable's name and value is logged at info level before the
                // response is built.
                log.info("{} ====>  {} ",globalVariable.getName(),globalVariable.getValue());
            }
            GetGlobalVariablesResponse response = new GetGlobalVariablesResponse(globalVariables);
            byte[] bytes = JsonObjectMapper.ObjectMapper().writeValueAsBytes(response);
            HttpExchangeExtensions.SendResponse(exchange,200,bytes);
        }else{
            // A length of -1 sends the 405 status with no response body.
            exchange.sendResponseHeaders(405, -1);
        }
        // Both branches reach this close, so the exchange is released whether or not the method
        // was GET.
        exchange.close();
    }


    public void handleGetProgramVariables(HttpExchange exchange) throws IOException {
        if("GET".equals(exchange.getRequestMethod())){
            VariableModel[] programVariables = variableHandler.getProgramVariables();
            AllVariableResponse response = new AllVariableResponse(programVariables);
            byte[] bytes = JsonObjectMapper.ObjectMapper().writeValueAsBytes(response);
            HttpExchangeExtensions.SendResponse(exchange,200,bytes);
        }else{
            exchange.sendResponseHeaders(405, -1);
        }
        exchange.close();
    }


}
