/*
 * Immutable holder for the program variable array. Lombok generates its builder, and Jackson
 * deserializes through that builder.
 */
package com.dorsatix.ui.api.responses;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

@Value
@Builder
@AllArgsConstructor
@JsonDeserialize(builder = AllVariableResponse.AllVariableResponseBuilder.class)
public class AllVariableResponse {
    VariableModel[] programVariables;

    /**
     * An empty prefix lets Jackson match the JSON property programVariables to the builder method
     * of the same name, and finish with build().
     */
    @JsonPOJOBuilder(withPrefix="", buildMethodName = "build")
    public static class AllVariableResponseBuilder {

    }
}
