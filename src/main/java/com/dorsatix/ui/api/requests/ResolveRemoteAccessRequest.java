/*
 * Request body naming a remote access action and the correlation id it applies to; Jackson builds
 * it through the Lombok builder, whose setter methods carry no prefix.
 */
package com.dorsatix.ui.api.requests;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@Builder
@AllArgsConstructor
@Getter
@JsonDeserialize(builder = ResolveRemoteAccessRequest.ResolveRemoteAccessRequestBuilder.class)
public class ResolveRemoteAccessRequest {
    private final ResolveRemoteAccessRequestAction action;
    private final UUID correlationId;

    @JsonPOJOBuilder(withPrefix = "")
    public static class ResolveRemoteAccessRequestBuilder {
    }
}
