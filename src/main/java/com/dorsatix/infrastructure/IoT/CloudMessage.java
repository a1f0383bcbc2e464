package com.dorsatix.infrastructure.IoT;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import lombok.Generated;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CloudMessage {
    final long id;
    final String payload;
    private JsonNode jsonPayload = JsonNodeFactory.instance.objectNode();
    @Getter
    private final String msgType;
    final long createdAt;
    final int expiredWithin;

    public CloudMessage(long id, String msgType, String payload, long createdAt, int expiredWithin) {
        this.id = id;
        this.msgType = msgType;
        this.payload = payload;
        ObjectMapper mapper = new ObjectMapper();
        try {
            this.jsonPayload = mapper.readTree(payload);

        } catch (JsonProcessingException e) {
            log.error("Failed to parse payload as JSON: {}", payload, e);
        }
        this.createdAt = createdAt;
        this.expiredWithin = expiredWithin;
    }

    public CloudMessage(long id, String msgType, String payload) {
        this(id, msgType, payload, 0L, -1);
    }

    public boolean isExpired(long currentTime) {
        if (expiredWithin <= 0) {
            return false;
        }
        return currentTime > createdAt + expiredWithin;
    }

    public boolean isCycledMessage() {
        return expiredWithin > 0;
    }

    @Generated
    public long getId() {
        return this.id;
    }

    @Generated
    public String getPayload() {
        return this.payload;
    }

    @Generated
    public JsonNode getJsonPayload() {
        return this.jsonPayload;
    }

}
