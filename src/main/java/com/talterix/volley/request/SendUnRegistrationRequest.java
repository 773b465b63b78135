package com.talterix.volley.request;

/**
 * Takes the member's GCM device token off the server (remove_device_token).
 */
public class SendUnRegistrationRequest extends SendRegistrationRequest {

    /**
     * The body is the same as registration (api_key, member_hash, device_token); only the endpoint
     * differs.
     */
    public SendUnRegistrationRequest(String memberHash, String token) {
        super("remove_device_token", memberHash, token);
    }
}
