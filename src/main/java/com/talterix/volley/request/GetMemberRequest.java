/*
 * Builds a Volley form POST to the get_member endpoint for a given member hash. create returns a
 * fresh StringRequest that reports to the inherited listener helpers. getParams sends the API key
 * from resources together with the hash stored at construction, so a member other than the
 * signed-in user can be looked up.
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

public class GetMemberRequest extends RequestInterface<String,Void> {

    private Context mContext;
    private String memberHash;
    public GetMemberRequest(Context context, String memberHash){
        mContext = context;
        this.memberHash = memberHash;
    }
    @Override
    public Request<String> create() {
        // The endpoint is appended straight onto the url_webservice resource, which must end in
        // "/".
        return new StringRequest(Request.Method.POST,mContext.getString(R.string.url_webservice)
                .concat("get_member"), useInterfaceListener(),
                useInterfaceErrorListener()){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<String,String>();
                params.put("api_key",mContext.getString(R.string.api_key_webservice));
                // This uses the constructor argument as given, with no lookup in UserEnv.
                params.put("member_hash", memberHash);
                return params;
            }
        };
    }

    @Override
    public Response<String> parseNetworkResponse(NetworkResponse response) {
        return null;
    }
}
