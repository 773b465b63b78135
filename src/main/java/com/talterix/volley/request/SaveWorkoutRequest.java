/*
 * Builds a POST to the web service's save_workout endpoint that carries a workout as CSV text. The
 * API key and the member hash are looked up in getParams, which Volley calls when it builds the
 * request body, while the uuid and the CSV text are fixed when the request is constructed.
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

public class SaveWorkoutRequest extends RequestInterface<String, Void> {
    private Context mContext;
    private String mUuid;
    private String mCsvContent;

    public SaveWorkoutRequest(Context context, String uuid, String csvContent) {
        mContext = context;
        mUuid = uuid;
        mCsvContent = csvContent;
    }

    @Override
    public Request<String> create() {
        return new StringRequest(Request.Method.POST, mContext.getString(R.string.url_webservice).concat("save_workout"), useInterfaceListener(), useInterfaceErrorListener()) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();

                params.put("api_key", mContext.getString(R.string.api_key_webservice));
                // Read from UserEnv when the body is built, not when the request is constructed.
                params.put("member_hash", UserEnv.getMemberHash(mContext));
                params.put("uuid", mUuid);
                params.put("csv", mCsvContent);

                return params;
            }
        };
    }

    @Override
    public Response<String> parseNetworkResponse(NetworkResponse networkResponse) {
        return null;
    }
}
