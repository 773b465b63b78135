/*
 * Posts a workout history to the web service's save_history endpoint as form fields. The
 * constructor flattens the history once, by turning it into JSON with Gson and reading that back
 * as a map, and create() adds the API key, member hash and uuid to those fields.
 * parseNetworkResponse turns the reply body into a UTF-8 string and keeps its cache headers.
 */
package com.talterix.volley.request;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.talterix.R;
import com.talterix.common.CommonUtils;
import com.talterix.entity.WorkoutHistory;
import com.talterix.volley.RequestInterface;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SaveHistoryRequest extends RequestInterface<String, Void> {
    private Context mContext;
    private String mUuid;
    private String mMemberHash;
    private Map<String, String> mSerializedHistory;

    public SaveHistoryRequest(Context context, String uuid, String memberHash, WorkoutHistory workoutHistory) {
        mContext = context;
        mUuid = uuid;
        mMemberHash = memberHash;
        // Serialized here, so changes to the history after construction are not sent.
        mSerializedHistory = serialize(workoutHistory);
    }

    @Override
    public Request<String> create() {
        return new StringRequest(Request.Method.POST, mContext.getString(R.string.url_webservice).concat("save_history"), useInterfaceListener(), useInterfaceErrorListener()) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("api_key", mContext.getString(R.string.api_key_webservice));
                params.put("member_hash", mMemberHash);
                params.put("uuid", mUuid);
                // Added last, so a history field named like one of the keys above replaces its
                // value.
                params.putAll(mSerializedHistory);

                return params;
            }
        };
    }

    @Override
    public Response<String> parseNetworkResponse(NetworkResponse networkResponse) {
        String parsed;
        try {
            // Decodes the raw body as UTF-8 no matter which charset the response headers declare.
            parsed = new String(networkResponse.data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }

        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(networkResponse));
    }

    private Map<String, String> serialize(WorkoutHistory workoutHistory) {
        GsonBuilder builder = new GsonBuilder();
        builder.setPrettyPrinting();
        Gson gson = builder.create();

        String json = gson.toJson(workoutHistory);
        // Reads the JSON back as a map of the top-level fields; Gson parses numbers in such a map
        // as Double, and nested objects become maps.
        Map result = gson.fromJson(json, Map.class);
        Map<String, String> map = new HashMap<>();
        Set<Map.Entry> entries = result.entrySet();
        for (Map.Entry ent : entries) {
            // Each key and value becomes a string through CommonUtils.toString, since form
            // parameters have to be strings.
            String key = CommonUtils.toString(ent.getKey());
            String value = CommonUtils.toString(ent.getValue());
            map.put(key, value);
        }

        return map;
    }
}
