/*
 * Builds a POST to the web service's create_member endpoint that sends the sign-up form as form
 * fields. The constructor stores name, email, postal code, country code, password and its
 * confirmation, and getParams pairs each of them with the API key when Volley builds the body.
 */
package com.talterix.volley.request;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.talterix.R;
import com.talterix.volley.RequestInterface;

import java.util.HashMap;
import java.util.Map;

public class SignUpRequest extends RequestInterface<String, Void> {
    private Context mContext;
    private String userName;
    private String email;
    private String postCode;
    private String countryCode;
    private String password;
    private String confirmPassword;

    public SignUpRequest(Context applicationContext, String userName, String email, String postalCode, String countryCode, String password, String confirmPassword) {
        mContext = applicationContext;
        this.userName = userName;
        this.email = email;
        // The postalCode argument is stored as postCode and sent under the key "postcode".
        this.postCode = postalCode;
        this.countryCode = countryCode;
        this.password = password;
        this.confirmPassword = confirmPassword;
    }

    @Override
    public Request<String> create() {
        // The endpoint URL is the configured web service base URL with "create_member" appended.
        return new StringRequest(Request.Method.POST, mContext.getString(R.string.url_webservice).concat("create_member"), useInterfaceListener(), useInterfaceErrorListener()) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();

                params.put("api_key", mContext.getString(R.string.api_key_webservice));
                params.put("name", userName);
                params.put("email", email);
                params.put("postcode", postCode);
                params.put("country", countryCode);
                params.put("password", password);
                // The confirmation is passed on as typed; no field is compared or checked before
                // sending.
                params.put("confirm_password", confirmPassword);

                return params;
            }
        };
    }

    @Override
    public Response<String> parseNetworkResponse(NetworkResponse networkResponse) {
        return null;
    }
}
