package com.dorsatix.infrastructure.IoT;

public class CloudMessage {
    final long id;

    final int type;

    final String payload;

    final long createdAt;

    final int expiredWithin;

    public CloudMessage(long id, int type, String payload, long createdAt, int expiredWithin) {
        this.id = id;
        this.type = type;
        this.payload = payload;
        this.createdAt = createdAt;
        this.expiredWithin = expiredWithin;
    }

    public CloudMessage(long id, int type, String payload) {
        this(id, type, payload, 0, -1);
    }

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getPayload() {
        return payload;
    }

    public boolean isExpired(long currentTime) {
        if (expiredWithin <= 0) {
            return false;
        }
        return currentTime > createdAt + expiredWithin;
    }
}
