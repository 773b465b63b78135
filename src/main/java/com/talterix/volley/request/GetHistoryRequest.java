/*
 * Fetches a member's workout history from the get_history endpoint and turns the reply into
 * WorkoutHistory objects. create builds the form POST, and the caller then passes the response
 * text to parse. parse checks the status field, pulls out the history field and hands its JSON
 * text to deserialize, which maps it with Gson. A failure at any step is logged or printed and
 * yields null, not an exception.
 */
package com.talterix.volley.request;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.talterix.R;
import com.talterix.entity.WorkoutHistory;
import com.talterix.volley.RequestInterface;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class GetHistoryRequest extends RequestInterface<String,Void> {

    private Context mContext;
    private String mMemberHash;
    private static final String TAG = "GetHistoryRequest";
    private List<WorkoutHistory> mHistories;
    public GetHistoryRequest(Context context,String memberHash){
        mContext = context;
        mMemberHash = memberHash;
    }
    @Override
    public Request<String> create() {
        return new StringRequest(Request.Method.POST,mContext.getString(R.string.url_webservice)
                .concat("get_history"), useInterfaceListener(),
                useInterfaceErrorListener()){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<String,String>();
                params.put("api_key",mContext.getString(R.string.api_key_webservice));
                // The hash comes from the constructor argument rather than from UserEnv, so any
                // member's history can be requested.
                params.put("member_hash", mMemberHash);
                return params;
            }
        };
    }

    @Override
    public Response<String> parseNetworkResponse(NetworkResponse response) {
        return null;
    }
    /**
     * Returns null when status is not "success", when status or history is missing, or when the
     * text is not valid JSON. A JSONException from obj.get lands in the catch below.
     */
    public List<WorkoutHistory> parse(String jsonResp){
        List<WorkoutHistory> histories = null;
        try {
            JSONObject obj = new JSONObject(jsonResp);
            if (obj.get("status").toString().equals("success")){
                // The history value is turned back into JSON text so that Gson can parse it a
                // second time.
                String history = obj.get("history").toString();
                histories = deserialize(history);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return histories;
    }
    String testString = "{\"uuid\":\"11AEF72D-CF6F-403A-9B81-329861FFF7B8\",\"date\":\"2018-11-20 13:50:28 GMT\",\"displayedTime\":\"6\",\"name\":\"Week 2\",\"stopAtSegment\":\"0\",\"workout_uuid\":\"\",\"iconImageURL\":\"https:\\/\\/assets.example\\/flash_workouts\\/icons\\/ic_getfitter.png\",\"trainingMode\":\"0\",\"kmPerLap\":null,\"calories\":\"0\",\"caloriesInBlue\":\"0\",\"caloriesInGreen\":\"0\",\"caloriesInRed\":\"0\",\"caloriesInWhite\":\"0\",\"caloriesInYellow\":\"0\",\"distance\":\"0.00000000\",\"distanceInBlue\":\"0.00000000\",\"distanceInGreen\":\"0.00000000\",\"distanceInRed\":\"0.00000000\",\"distanceInWhite\":\"0.00000000\",\"distanceInYellow\":\"0.00000000\",\"effortPoints\":\"0\",\"heartRateAvg\":\"0\",\"heartRateMax\":\"0\",\"intensityFactor\":\"0.00000000\",\"percentInBlue\":\"0\",\"percentInGreen\":\"0\",\"percentInRed\":\"0\",\"percentInWhite\":\"0\",\"percentInYellow\":\"0\",\"powerAverage\":\"0\",\"powerAvgPerHeartRateAvg\":\"0\",\"powerAvgPerKg\":\"0\",\"powerMax\":\"0\",\"rpmAvg\":\"0\",\"rpmMax\":\"0\",\"secondsInBlue\":\"0\",\"secondsInGreen\":\"0\",\"secondsInRed\":\"0\",\"secondsInWhite\":\"0\",\"secondsInYellow\":\"0\",\"secondsPerLap\":null,\"speedAvg\":\"0\",\"speedMax\":\"0\",\"trainingStressScore\":\"0.00000000\",\"userWeight\":\"0.00\",\"powerPercentageAvgRight\":\"0\",\"powerPercentageAvgLeft\":\"0\"}";
    /**
     * Gson has to see a JSON array at the top level. For example "[]" gives an empty list, a
     * single object such as "{...}" throws and is logged, and the method then returns null.
     */
    private List<WorkoutHistory> deserialize(String input) {
        List<WorkoutHistory> histories = null;
        GsonBuilder builder = new GsonBuilder();
        builder.setPrettyPrinting();
        Gson gson = builder.create();



        try {
            Type listType = new TypeToken<ArrayList<WorkoutHistory>>(){}.getType();
            // If the input is the literal "null", fromJson returns null, and Arrays.asList then
            // throws NullPointerException, which the catch turns into a null result.
            WorkoutHistory[] items =gson.fromJson(input, WorkoutHistory[].class);

            // Arrays.asList wraps the array in a fixed-size list, so a caller that adds or removes
            // entries gets UnsupportedOperationException.
            histories = Arrays.asList(items);
        }catch (Exception ex){
            Log.e(TAG,"",ex);
        }
        return histories;
    }
}
