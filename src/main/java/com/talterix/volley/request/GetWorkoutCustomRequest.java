/*
 * Builds a Volley form POST to get_workouts with get_details set, for the member whose hash
 * UserEnv holds when the body is encoded. create returns a new StringRequest each time and routes
 * results through the inherited listener helpers. The API key and the base URL, which must end in
 * "/", come from string resources.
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

public class GetWorkoutCustomRequest extends RequestInterface<String,Void> {

    private Context mContext;

    public GetWorkoutCustomRequest(Context context){
        mContext = context;
    }
    @Override
    public Request<String> create() {

        return new StringRequest(Request.Method.POST,mContext.getResources().getString(R.string.url_webservice)
                .concat("get_workouts"), useInterfaceListener(),
                useInterfaceErrorListener()){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<String, String>();
                params.put("api_key",mContext.getResources().getString(R.string.api_key_webservice));
                // The hash is looked up through the application context, so the Context passed in
                // only has to supply resources and access to that.
                params.put("member_hash", UserEnv.getMemberHash(mContext.getApplicationContext()));
                // The value is sent as the string "true", a form field and not a boolean.
                params.put("get_details","true");
                return params;
            }
        };
    }

    @Override
    public Response<String> parseNetworkResponse(NetworkResponse response) {
        return null;
    }
}
