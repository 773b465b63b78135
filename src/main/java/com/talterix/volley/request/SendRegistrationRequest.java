/*
 * Builds a Volley POST that sends the webservice API key, the member hash and the device token as
 * form fields to the webservice base URL plus an endpoint name. The public constructor always uses
 * add_device_token, and the package constructor lets a subclass name another endpoint. Success and
 * error both go to the listeners that RequestInterface supplies.
 */
package com.talterix.volley.request;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.talterix.FlashApp;
import com.talterix.R;
import com.talterix.volley.RequestInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * Posts the member's GCM device token to the add_device_token endpoint (SendUnRegistrationRequest:
 * remove_device_token); the reply carries status_code.
 */
public class SendRegistrationRequest extends RequestInterface<String, Void> {

    /**
     * Application context, read once when the request is made and used for the base URL and the
     * API key string resources.
     */
    private Context mContext = FlashApp.getContext();
    private String mEndpoint;
    private String mMemberHash;
    private String mToken;

    public SendRegistrationRequest(String memberHash, String token) {
        this("add_device_token", memberHash, token);
    }

    /**
     * The endpoint becomes the tail of the request URL.
     */
    SendRegistrationRequest(String endpoint, String memberHash, String token) {
        mEndpoint = endpoint;
        mMemberHash = memberHash;
        mToken = token;
    }

    @Override
    public Request<String> create() {
        // concat adds no separator, so the URL is url_webservice followed directly by
        // add_device_token, and any slash must already end the base string.
        return new StringRequest(Request.Method.POST, mContext.getString(R.string.url_webservice).concat(mEndpoint),
                useInterfaceListener(), useInterfaceErrorListener()) {
            // Volley calls getParams when it encodes the body, so the three values are read at
            // send time from this request's fields.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("api_key", mContext.getString(R.string.api_key_webservice));
                params.put("member_hash", mMemberHash);
                params.put("device_token", mToken);
                return params;
            }
        };
    }

    @Override
    public Response<String> parseNetworkResponse(NetworkResponse networkResponse) {
        return null;
    }
}
