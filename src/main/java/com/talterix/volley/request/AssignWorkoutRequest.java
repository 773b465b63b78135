/*
 * Builds a Volley form POST to the web service's assign_workout endpoint, sending a workout uuid
 * and a friends id. The base URL and API key come from string resources. Each call to create
 * returns a new StringRequest wired to the listeners from the inherited useInterfaceListener and
 * useInterfaceErrorListener. Volley calls getParams when it encodes the body, so the member hash
 * is read from UserEnv then, not when this object is built.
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

public class AssignWorkoutRequest extends RequestInterface<String,Void> {


    private Context mContext;
    private String mUuid;
    private String mFriendsId;
    public AssignWorkoutRequest(Context context, String uuid, String friendsId){
        mContext = context;
        mUuid = uuid;
        mFriendsId = friendsId;
    }
    @Override
    public Request<String> create() {
        // The endpoint name is appended with no separator, so the url_webservice resource must
        // already end with "/" for the path to come out as base/assign_workout.
        return new StringRequest(Request.Method.POST,mContext.getString(R.string.url_webservice)
                .concat("assign_workout"), useInterfaceListener(),
                useInterfaceErrorListener()){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<String,String>();
                params.put("api_key",mContext.getString(R.string.api_key_webservice));
                params.put("member_hash", UserEnv.getMemberHash(mContext));
                params.put("uuid",mUuid);
                params.put("friends_id",mFriendsId);
                return params;
            }
        };
    }

    /**
     * The StringRequest returned by create does not override parsing, so it never calls this
     * method.
     */
    @Override
    public Response<String> parseNetworkResponse(NetworkResponse response) {
        return null;
    }

}
