/*
 * Shows the workouts sent to one friend and lets the user remove that friend through the web
 * service. onCreateView takes the FriendEntity passed in the fragment arguments, binds its
 * sent-workout history to the list view, and wires two actions: tapping a row opens the matching
 * workout read-only, and the remove button posts a delete_friend request. That request shows a
 * modal loading dialog, which both the success and error listeners dismiss. On success the friend
 * is taken out of FriendsFragment's shared static list and the local store, and the back stack is
 * popped to return to the friend list.
 */
package com.talterix.ui.fragments.friend;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.talterix.R;
import com.talterix.adapter.FriendWorkoutSentListAdapter;
import com.talterix.common.CommonUtils;
import com.talterix.common.DataController;
import com.talterix.common.UserEnv;
import com.talterix.entity.FriendEntity;
import com.talterix.entity.WorkOutEntity;
import com.talterix.entity.WorkoutSentHistory;
import com.talterix.ui.fragments.BaseFragmentV2;
import com.talterix.ui.fragments.workout.WorkOutDetailFragment;
import com.talterix.volley.VolleyRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendFragmentDetails extends BaseFragmentV2 implements View.OnClickListener {
	// ======================================
	// Variables
	// ======================================
	private ListView mlistViewWorkoutSentHistory;
	private FriendWorkoutSentListAdapter mFriendWorkoutSentListAdapter;
	/**
	 * Static, so every instance shares it; each onCreateView reassigns it to whatever
	 * getSentWorkouts returns for the friend being shown.
	 */
	public static List<WorkoutSentHistory> mlistWorkoutSentHistorys = new ArrayList<WorkoutSentHistory>();

	private FriendEntity mFriendEntity;

	private Button mBtnRemoveFriend;

	private Dialog mProgress;

	private ImageButton mibBack = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_workout_sent_friend, container, false);

		if (getArguments() != null) {
			// The caller stores the entity under "FRIEND_ENTITY". When no arguments are set,
			// mFriendEntity stays null, and getSentWorkouts and the remove request then dereference
			// it.
			mFriendEntity = (FriendEntity) getArguments().getSerializable("FRIEND_ENTITY");
			// Runs only when arguments exist, so the title and back button are set only for a
			// friend passed in.
			setupActionBar(mFriendEntity.getName());
		}

		// Anhxa
		mlistViewWorkoutSentHistory = (ListView) view.findViewById(R.id.listViewWorkoutSentHistory);
		mBtnRemoveFriend = (Button) view.findViewById(R.id.btnRemoveFriend);

		// set data
		mlistWorkoutSentHistorys = getSentWorkouts();
		mFriendWorkoutSentListAdapter = new FriendWorkoutSentListAdapter(getActivity(), mlistWorkoutSentHistorys);
		mlistViewWorkoutSentHistory.setAdapter(mFriendWorkoutSentListAdapter);

		// event list view item click
		mlistViewWorkoutSentHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The row's sent workout name is the lookup key into the local workouts, and the
				// detail screen is opened by that workout's id with is_edit_mode false, so it
				// cannot be edited.
				WorkoutSentHistory workoutSentHistory = (WorkoutSentHistory) mlistViewWorkoutSentHistory
						.getItemAtPosition(position);
				WorkOutEntity workOut = DataController.getInstance().getSimpleWorkOut(
						workoutSentHistory.getWorkoutSentName());

				// Fragment workout detail
				WorkOutDetailFragment workOutDetailFragment = new WorkOutDetailFragment();
				Bundle args = new Bundle();
				args.putString("workout_id", workOut.workoutId);
				args.putBoolean("is_edit_mode", false);
				workOutDetailFragment.setArguments(args);

				replaceFragment(workOutDetailFragment, WorkOutDetailFragment.class.getSimpleName(), null);

			}
		});

		// set font bold for remove friend button
		Typeface font = Typeface
				.createFromAsset(getActivity().getAssets(), "fonts/futura-condensed-extrabold.ttf");
		mBtnRemoveFriend.setTypeface(font, Typeface.BOLD);

		// event click
		mBtnRemoveFriend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The connection is checked first so an offline tap shows a message and no request
				// or loading dialog is started.
				if (CommonUtils.hasConnection(getActivity().getBaseContext())) {
					requestRemoveFriend();
				} else {
					CommonUtils.showMessage(getActivity(), "", getResources().getString(R.string.connection_not_avaiable));
				}
			}
		});

		// progress dialog
		mProgress = new Dialog(getActivity());
		mProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mProgress.setContentView(R.layout.loading_dialog);
		mProgress.setCancelable(false);
		mProgress.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mProgress.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		return view;
	}

	private void setupActionBar(String name) {
		setTitle(name);
		setIcon(null);

		// set visiblity
		mibBack = (ImageButton) getActivity().findViewById(R.id.ibBack);
		mibBack.setVisibility(View.VISIBLE);

		// set event click ibBack
		mibBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
	}

	/**
	 * Empty; each button gets its own anonymous listener instead.
	 */
	@Override
	public void onClick(View v) {
	}

	private List<WorkoutSentHistory> getSentWorkouts() {
		return mFriendEntity.getListWorkoutSentHistory();
	}

	/**
	 * Posts to the url_webservice base plus "delete_friend" with the api key, member hash and the
	 * friend's email. getParams is called by Volley when it builds the body, so mFriendEntity is
	 * read at that point.
	 */
	private void requestRemoveFriend() {

		RequestQueue requestQueue = VolleyRequest.getRequestQueue();

		StringRequest stringRequest = new StringRequest(Request.Method.POST, getResources().getString(
				R.string.url_webservice)
				+ "delete_friend", createReqSuccessListener(),
				createReqErrorListener()) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("api_key", getResources().getString(R.string.api_key_webservice));
				params.put("member_hash", UserEnv.getMemberHash(getActivity().getBaseContext()));
				params.put("friends_email", mFriendEntity.getEmail());
				return params;
			}
		};

		// The loading dialog is shown before the request is queued, so a fast reply cannot dismiss
		// it before it appears.
		CommonUtils.showLoading(getActivity().getBaseContext(), mProgress);
		requestQueue.add(stringRequest);
	}

	private Response.Listener<String> createReqSuccessListener() {
		return new Response.Listener<String>() {

			@Override
			public void onResponse(String responseData) {
				try {
					// convert rawdata to json
					JSONObject jObj = new JSONObject(responseData);

					// The reply must be a JSON object with a "status" field. "error" shows
					// errors.friends_email, "success" removes the friend, and any other status
					// only dismisses the dialog.
					String status = jObj.get("status").toString();

					if (status.equals("error")) {
						JSONObject jerrors = jObj.getJSONObject("errors");
						String error = jerrors.get("friends_email").toString();

						CommonUtils.showMessage(getActivity(), "", error);

					} else if (status.equals("success")) {
						// List.remove matches by FriendEntity.equals; if no element matches, the
						// static list is left as it was.
						FriendsFragment.m_listFriends.remove(mFriendEntity);
						// remove friend from db
						DataController.getInstance().deleteFriend(mFriendEntity.getId());
						// back to friend list
						getFragmentManager().popBackStack();
					}
				} catch (JSONException e) {
					// A parse failure is only logged; the dismissal below still runs, so the
					// dialog never stays open.
					e.printStackTrace();
				}
				CommonUtils.dismissLoading(mProgress);
			}
		};
	}

	private Response.ErrorListener createReqErrorListener() {
		return new Response.ErrorListener() {

			// Network or server failures only close the dialog; no message is shown.
			@Override
			public void onErrorResponse(VolleyError error) {
				CommonUtils.dismissLoading(mProgress);
			}
		};
	}
}
