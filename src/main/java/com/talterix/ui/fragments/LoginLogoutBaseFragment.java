/*
 * Sends an email and password login as a Volley POST and, when the server answers success, stores
 * the member hash and email, then queues three background requests for member details, the friend
 * list and custom workouts. Subclasses call requestLogin with their own button and progress
 * dialog. These are kept in fields so the asynchronous listeners can later dismiss the dialog,
 * show the button again, and tell login from sign-up by the button's id. The custom-workout
 * callback is the step that finishes a successful login: it restores the button and, for the login
 * button, leaves the screen.
 */
package com.talterix.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.talterix.FlashApp;
import com.talterix.R;
import com.talterix.common.CommonUtils;
import com.talterix.common.DataController;
import com.talterix.common.UserEnv;
import com.talterix.common.WorkoutCSVParser;
import com.talterix.entity.Account;
import com.talterix.gcm.RegistrationIntentService;
import com.talterix.volley.RequestCallback;
import com.talterix.volley.RequestManager;
import com.talterix.volley.VolleyRequest;
import com.talterix.volley.request.GetListFriendRequest;
import com.talterix.volley.request.GetMemberRequest;
import com.talterix.volley.request.GetWorkoutCustomRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginLogoutBaseFragment extends BaseFragmentV2 {
    /**
     * Progress dialog from the latest requestLogin call; several listeners dismiss it, so it is
     * set before the request is queued.
     */
    protected Dialog mProgress;
    /**
     * Button from the latest requestLogin call; its id, btnLogin or btnSignUp, picks the branch in
     * every listener, and it stays hidden while a request is in flight.
     */
    private Button mBtnLoginOrLogout;
    /**
     * Only assigned once setAccountInfo builds the friend-list request.
     */
    private GetListFriendRequest mGetListFriendRequest;

    /**
     * Parses the custom-workout response on the background side and saves the created and assigned
     * lists under the email that setAccountInfo stored.
     */
    private RequestCallback<String, Void> mRequestCallbackGetWorkoutCustom = new RequestCallback<String, Void>() {

        @Override
        public Void doInBackground(String respond) {
            // A status of "error", or any status other than "success", saves nothing; a body that
            // is not valid JSON is only printed.
            try {
                JSONObject response = new JSONObject(respond);
                String status = response.get("status").toString();
                if (status.equals("error")) {
                    return null;
                }
                if (status.equals("success")) {
                    JSONObject workouts = response.getJSONObject("workouts");
                    String userEmail = UserEnv.getUserEmail(FlashApp.getContext());
                    // With no stored email there is no owner to save under, so both lists are
                    // skipped.
                    if (userEmail == null) {
                        return null;
                    }
                    JSONArray jsonArrayCreatedWorkout = workouts.getJSONArray("created");
                    // Each entry gets its one-based position, so the third created workout passes
                    // 3. A failure while saving one entry is swallowed and the loop goes on, but a
                    // missing csv, updated_at or member_name key throws JSONException outside that
                    // try and ends both loops.
                    for (int i = 0; i < jsonArrayCreatedWorkout.length(); i++) {
                        JSONObject workoutObjectCreated = jsonArrayCreatedWorkout.getJSONObject(i);
                        String csvCreated = workoutObjectCreated.getString("csv");
                        String updatedAtCreated = workoutObjectCreated.getString("updated_at");
                        String memberNameCreated = workoutObjectCreated.getString("member_name");
                        try {
                            WorkoutCSVParser.parserCSVAndSaveToDatabase(FlashApp.getContext(), memberNameCreated,
                                    userEmail, csvCreated, updatedAtCreated, i + 1,1);
                        } catch (Exception ignored) {
                        }
                    }

                    JSONArray jsonArrayAssignedWorkout = workouts.getJSONArray("assigned");
                    // Same handling as the created list, with 2 instead of 1 as the last argument.
                    for (int j = 0; j < jsonArrayAssignedWorkout.length(); j++) {
                        JSONObject workoutObjectAssigned = jsonArrayAssignedWorkout.getJSONObject(j);
                        String csvAssigned = workoutObjectAssigned.getString("csv");
                        String updatedAtAssigned = workoutObjectAssigned.getString("updated_at");
                        String memberNameAssigned = workoutObjectAssigned.getString("member_name");
                        try {
                            WorkoutCSVParser.parserCSVAndSaveToDatabase(FlashApp.getContext(), memberNameAssigned,
                                    userEmail, csvAssigned, updatedAtAssigned, j + 1, 2);
                        } catch (Exception ignored) {
                        }
                    }
                    return null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (mProgress != null) {
                CommonUtils.dismissLoading(mProgress);
            }
            if (mBtnLoginOrLogout != null) {
                mBtnLoginOrLogout.setVisibility(View.VISIBLE);
                if (getActivity() != null) {// login success
                    if (mBtnLoginOrLogout.getId() == R.id.btnLogin) {
                        getActivity().onBackPressed();
                    }
                }
            }
        }

        @Override
        public void onError(VolleyError error) {

        }
    };
    /**
     * Turns a "success" member response into a saved Account; other statuses and parse errors
     * leave stored data untouched.
     */
    private RequestCallback<String, Void> mRequestCallbackGetMember = new RequestCallback<String, Void>() {

        @Override
        public Void doInBackground(String respond) {
            try {
                JSONObject response = new JSONObject(respond);
                String status = response.get("status").toString();
                if (status.equals("error")) {
                    return null;
                }
                if (status.equals("success")) {
                    JSONObject objectMember = response.getJSONObject("member");
                    saveAccountInfo(objectMember);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onError(VolleyError error) {

        }

        @Override
        public void onPostExecute(Void result) {
        }
    };

    /**
     * Friend-list parsing is handed to the static GetListFriendRequest.parseListFriends; its
     * errors are ignored by the listener below.
     */
    private Listener<String> mListenerGetListFriend = new Listener<String>() {

        @Override
        public void onResponse(String response) {
            GetListFriendRequest.parseListFriends(response);
        }
    };
    private ErrorListener mErrorListenerGetListFriend = new ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
        }
    };

    /**
     * Runs when the login POST fails at the network level, after the retry. For btnLogin the
     * button is shown again with a "Login failed" message; for btnSignUp the create_member_success
     * string is shown and the button's visibility is left as it was.
     */
    private ErrorListener createLoginReqErrorListener() {
        return new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                CommonUtils.dismissLoading(mProgress);
                if (mBtnLoginOrLogout != null && mBtnLoginOrLogout.getId() == R.id.btnLogin) {
                    mBtnLoginOrLogout.setVisibility(View.VISIBLE);
                    CommonUtils.showMessage(getActivity(), "", "Login failed", false);
                } else if (mBtnLoginOrLogout != null && mBtnLoginOrLogout.getId() == R.id.btnSignUp) {
                    CommonUtils.showMessage(getActivity(), "",
                            getResources().getString(R.string.create_member_success), true);
                }
            }
        };
    }

    /**
     * email user login
     */
    protected void requestLogin(final Button btnLogin, Dialog progress,
                                final String email, final String password) {
        // A null button or dialog aborts with no message. With no connection only a notice is
        // shown, and the fields keep the values from any earlier call.
        if (btnLogin == null) {
            return;
        }
        if (progress == null) {
            return;
        }
        if (!CommonUtils.hasConnection(getContext())) {
            CommonUtils.showMessage(getActivity(), "",
                    getResources().getString(R.string.connection_not_avaiable));
            return;
        }
        // Stored before the request is sent so that every listener acts on this call's button and
        // dialog.
        mBtnLoginOrLogout = btnLogin;
        mProgress = progress;
        String url = getResources().getString(R.string.url_webservice)
                + "login";
        // The parameters are read while the fragment is attached: Volley asks for them on its own
        // thread, after a turned screen may have detached it.
        final Map<String, String> params = createLoginParams(email, password);
        StringRequest strReq = new StringRequest(Method.POST, url,
                createLoginReqSuccessListener(email), createLoginReqErrorListener()) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }

        };
        // Starts with a 2000 ms timeout and allows one retry. Volley adds the current timeout
        // times the 1.0 multiplier, so the retry waits 4000 ms, making at most two attempts.
        strReq.setRetryPolicy(new DefaultRetryPolicy(2000, 1, 1.0f));
        // Needs an attached fragment, because getActivity() is dereferenced here without a check.
        CommonUtils.showLoading(getActivity().getBaseContext(), mProgress);
        if (mBtnLoginOrLogout != null) {
            // Hidden so the button cannot be pressed again mid-request. The error listener, an
            // "error" status, a parse failure or the workout callback after success make it
            // visible again.
            mBtnLoginOrLogout.setVisibility(View.INVISIBLE);
        }
        RequestQueue requestQueue = VolleyRequest
                .getRequestQueue();
        requestQueue.add(strReq);
    }

    /**
     * Posted as form fields; the API key comes from a string resource, not from the caller.
     */
    private Map<String, String> createLoginParams(String email, String password) {
        Map<String, String> params = new HashMap<>();
        params.put("api_key", getResources().getString(R.string.api_key_webservice));
        params.put("email", email);
        params.put("password", password);
        return params;

    }

    /**
     * Expects a JSON body with "status". On "error" it reads errors.email, and on "success" it
     * reads member_hash; a missing key drops into the JSONException branch.
     */
    protected Listener<String> createLoginReqSuccessListener(final String email) {
        return new Listener<String>() {

            @Override
            public void onResponse(String response) {
                String responseStatus;
                try {
                    CommonUtils.dismissLoading(mProgress);
                    JSONObject object = new JSONObject(response);
                    responseStatus = object.get("status").toString();
                    if (responseStatus.equals("error")) {// trường hợp 1 :
                        // đăng kí nhưng email đã
                        // tồn tại ,
                        // hoặc email truyền
                        // sai dạng , yêu cầu
                        // đăng kí lại
                        CommonUtils.dismissLoading(mProgress);
                        // The error text is taken from errors.email for either button; if that key
                        // is absent the catch below shows the generic message instead.
                        mBtnLoginOrLogout.setVisibility(View.VISIBLE);
                        if (mBtnLoginOrLogout.getId() == R.id.btnLogin || mBtnLoginOrLogout.getId() == R.id.btnSignUp) {
                            JSONObject jsonObjectErrors = object.getJSONObject("errors");
                            String error = jsonObjectErrors.get("email").toString();
                            CommonUtils.showMessage(getActivity(), "", error);
                        }
                    } else if (responseStatus.equals("success")) {
                        String memberHash = object.get("member_hash").toString();
                        // Done before the button check, so both login and sign-up store the hash
                        // and start the background loads.
                        setAccountInfo(memberHash, email);
                        if (mBtnLoginOrLogout.getId() == R.id.btnLogin) {
                            if (getActivity() != null) {
                                Activity activity = getActivity();
                                // Device-token registration runs only for the login button and
                                // only when Google Play services are available; the service gets
                                // the member hash and the action name as extras.
                                if (CommonUtils.hasGooglePlayService(activity)) {
                                    Intent intent = new Intent(activity, RegistrationIntentService.class);
                                    intent.putExtra("member_hash", memberHash);
                                    intent.putExtra("ACTION_REGISTER", "add_device_token");
                                    activity.startService(intent);
                                }

                            }

                            // Uses the application context, so the toast can still show after the
                            // activity is gone.
                            CommonUtils.toastMessage(FlashApp.getContext(), R.string.you_have_loggin, Toast.LENGTH_SHORT);
                        } else if (mBtnLoginOrLogout.getId() == R.id.btnSignUp && getActivity() != null) {
                            // Signup; a detached fragment has no screen to show the message on.
                            mBtnLoginOrLogout.setVisibility(View.VISIBLE);
                            CommonUtils.dismissLoading(mProgress);
                            CommonUtils.showMessage(getActivity(), "",
                                    getResources().getString(R.string.create_member_success), true);
                        }
                    }
                } catch (JSONException e) {
                    // Any malformed success or error body ends here: a generic failure message,
                    // the dialog dismissed and the button shown again.
                    e.printStackTrace();
                    CommonUtils.showMessage(getActivity(), "",
                            getResources().getString(R.string.login_or_sign_up_unsuccessfully));
                    CommonUtils.dismissLoading(mProgress);
                    mBtnLoginOrLogout.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    /**
     * Fills an Account from the member JSON, saves it, then replaces the empty name that
     * setAccountInfo wrote with the account's name and email.
     */
    private void saveAccountInfo(JSONObject objectMember) {
        Account acc = new Account();
        acc.setValuesFromApi(objectMember);
        DataController.getInstance().saveAccount(acc);
        // Save username and email to preference
        UserEnv.setUserLoginAndEmail(FlashApp.getContext(), acc.getName(), acc.getEmail());

    }

    /**
     * The email is saved with an empty name first; the member callback fills in the name later.
     * The workout callback also reads this stored email, so these writes must come before the
     * workout request is queued.
     */
    private void setAccountInfo(String hash, String email) {
        UserEnv.setMemberHash(FlashApp.getContext(), hash);
        UserEnv.setUserLoginAndEmail(FlashApp.getContext(), "", email);
        RequestManager.queue().useBackgroundQueue()
                .addRequest(new GetMemberRequest(FlashApp.getContext(), hash), mRequestCallbackGetMember)
                .start();

        mGetListFriendRequest = new GetListFriendRequest(FlashApp.getContext());
        RequestManager.queue().useBackgroundQueue()
                .addRequest(mGetListFriendRequest, mListenerGetListFriend, mErrorListenerGetListFriend)
                .start();

        RequestManager.queue().useBackgroundQueue()
                .addRequest(new GetWorkoutCustomRequest(FlashApp.getContext()), mRequestCallbackGetWorkoutCustom)
                .start();
    }
}
