/*
 * Requests the member's friend list from get_friends and, through the static parseListFriends,
 * turns the reply into FriendEntity objects, each holding its WorkoutSentHistory records. After a
 * successful parse it compares the new list with the one held by the DataController singleton and
 * stores the difference in size as the friend notification count in UserEnv. It then replaces the
 * stored list. The order matters, because the old list must be read before it is overwritten.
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
import com.talterix.common.DataController;
import com.talterix.common.UserEnv;
import com.talterix.entity.FriendEntity;
import com.talterix.entity.WorkoutSentHistory;
import com.talterix.volley.RequestInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetListFriendRequest extends RequestInterface<String,Void>{

    private Context mContext;
    public GetListFriendRequest(Context context) {
        mContext = context;
    }
    /**
     * Sends a form POST with the API key from resources and the member hash that UserEnv holds
     * when Volley encodes the body.
     */
    @Override
    public Request<String> create() {
        return new StringRequest(Request.Method.POST,mContext.getString(R.string.url_webservice)
                .concat("get_friends"), useInterfaceListener(),
                useInterfaceErrorListener()){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<String,String>();
                params.put("api_key",mContext.getString(R.string.api_key_webservice));
                params.put("member_hash", UserEnv.getMemberHash(mContext));
                return params;
            }
        };
    }

    @Override
    public Response<String> parseNetworkResponse(NetworkResponse response) {
        return null;
    }

    /**
     * A status of "error", or any value other than "success", leaves the stored friends and the
     * notification count untouched.
     */
    public static void parseListFriends(String jsonResp){
        try {
            JSONObject jsonObject = new JSONObject(jsonResp);
            String status = jsonObject.get("status").toString();
            if(status.equals("error")){
            }else if(status.equals("success")){
                List<FriendEntity> listFriendEntities = new ArrayList<>();
                JSONArray friendsArray = jsonObject.getJSONArray("friends");
                // Each friend must have id, name, email, country and a sent_workouts array. If any
                // one is missing, getString or getJSONArray throws, the loop is abandoned, and
                // nothing is counted or saved.
                for(int i=0;i<friendsArray.length();i++){
                    JSONObject obj = friendsArray.getJSONObject(i);
                    String id = obj.getString("id");
                    String name = obj.getString("name");
                    String email = obj.getString("email");
                    String country = obj.getString("country");
                    JSONArray sentWorkouts = obj.getJSONArray("sent_workouts");
                    List<WorkoutSentHistory> listSentHistory = new ArrayList<>();
                    for(int j = 0;j<sentWorkouts.length();j++){
                        JSONObject historyObj = sentWorkouts.getJSONObject(j);
                        String uuid = historyObj.getString("uuid");
                        String sentDate = historyObj.getString("sent_date");
                        // Each sent-workout record carries the id of its friend as well as the
                        // workout uuid and the sent date.
                        WorkoutSentHistory historyEntity = new WorkoutSentHistory(id,uuid,sentDate);

                        listSentHistory.add(historyEntity);

                    }
                    FriendEntity friendEntity = new FriendEntity();
                    friendEntity.setId(id);
                    friendEntity.setName(name);
                    friendEntity.setEmail(email);
                    friendEntity.setCountry(country);
                    friendEntity.setListWorkoutSentHistory(listSentHistory);
                    listFriendEntities.add(friendEntity);
                }
                // This has to be read before saveListFriends below, or the size difference would
                // always be zero.
                List<FriendEntity> listFriend = DataController.getInstance().getListFriends();
                // For example, 5 friends returned against 3 stored gives 2, and 2 returned against
                // 3 stored gives -1. The count is a plain size difference, not a comparison of
                // ids.
                int numberNotifyFriend = listFriendEntities.size() - listFriend.size();
                UserEnv.setNotifyCountFriend(FlashApp.getContext(),numberNotifyFriend);
                DataController.getInstance().saveListFriends(listFriendEntities);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }
}
