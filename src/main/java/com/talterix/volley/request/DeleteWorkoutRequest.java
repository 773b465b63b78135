/*
 * Builds a Volley form POST to the web service's delete_workout endpoint for one workout uuid.
 * Each call to create makes a new StringRequest that reports through the inherited listener
 * helpers. The API key comes from resources, and getParams reads the member hash from UserEnv only
 * when Volley encodes the body.
 */
package com.talterix.volley.request;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.talterix.R;
import com.talterix.common.UserEnv;
import com.talterix.volley.RequestInterface;

import java.util.HashMap;
import java.util.Map;

public class DeleteWorkoutRequest extends RequestInterface<String,Void> {

    private Context mContext;
    private String mUuid;
    public DeleteWorkoutRequest(Context context, String uuid){
        mContext = context;
        mUuid = uuid;
    }
    @Override
    public Request<String> create() {
        // The endpoint name is concatenated directly onto the resource URL, which therefore has to
        // end in "/".
        return new StringRequest(Request.Method.POST,mContext.getString(R.string.url_webservice)
                .concat("delete_workout"), useInterfaceListener(),
                useInterfaceErrorListener()){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<String,String>();
                params.put("api_key",mContext.getString(R.string.api_key_webservice));
                params.put("member_hash", UserEnv.getMemberHash(mContext));
                params.put("uuid",mUuid);
                return params;
            }
        };
    }

    /**
     * The StringRequest from create parses responses itself and does not call this method.
     */
    @Override
    public Response<String> parseNetworkResponse(NetworkResponse response) {
        return null;
    }
}
