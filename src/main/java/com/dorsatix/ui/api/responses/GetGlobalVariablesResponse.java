/*
 * Immutable wrapper for the global variable array sent as the response.
 */
package com.dorsatix.ui.api.responses;

import lombok.Value;

@Value
public class GetGlobalVariablesResponse {


    VariableModel[] GlobalVariables;

    public GetGlobalVariablesResponse(VariableModel[] globalVariables) {
        GlobalVariables = globalVariables;
    }
}
