package com.jalretia;

/**
 * The device's answer to a PUSH_AUTH message (sent as JSON by PushAuthService): the message's
 * ids and nonce, and the action, AUTHORIZE or DENY.
 */
public class PushAuthResponse {
    private final String deviceId;
    private final String sessionId;
    private final String userId;
    private final String eventType;
    private final String pushId;
    private final String nonce;
    private final String action;
    private final String timestamp;

    public PushAuthResponse(String deviceId, String sessionId, String userId, String eventType, String pushId,
                            String nonce, String action, String timestamp) {
        this.deviceId = deviceId;
        this.sessionId = sessionId;
        this.userId = userId;
        this.eventType = eventType;
        this.pushId = pushId;
        this.nonce = nonce;
        this.action = action;
        this.timestamp = timestamp;
    }
}
