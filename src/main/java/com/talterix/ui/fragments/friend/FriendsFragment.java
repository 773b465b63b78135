/*
 * Lists the user's friends, adds a friend by email, and opens FriendFragmentDetails for a tapped
 * friend. On creation it requests get_friends when online. The reply replaces the static
 * m_listFriends, is saved through DataController and is copied into the adapter. The get_friends
 * and add_friend requests share one success listener and one error listener, and mServiceAction (1
 * for get_friends, 2 for add_friend) is set just before each request is queued, so the listeners
 * act on the most recently started request. A successful add starts a new get_friends. The add
 * request runs under a 3 s timeout that restores the submit button if no answer arrives.
 */
package com.talterix.ui.fragments.friend;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.talterix.R;
import com.talterix.adapter.FriendsListAdapter;
import com.talterix.common.CommonUtils;
import com.talterix.common.DataController;
import com.talterix.common.UserEnv;
import com.talterix.entity.FriendEntity;
import com.talterix.entity.WorkoutSentHistory;
import com.talterix.ui.fragments.BaseFragmentV2;
import com.talterix.volley.VolleyRequest;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsFragment extends BaseFragmentV2 implements View.OnClickListener {

	public static final String TAG = "FriendsFragment";
	/**
	 * The add-friend request is cancelled after 3000 ms if it has not been answered by then.
	 */
	private static final int TIME_OUT_ADD_FRIEND = 3 * 1000;
	private static final int TIME_OUT_GET_FRIEND = 10 * 1000;
	
	// define service action for request
	private int mServiceAction;

	// ---------------------------------------------------
	// ---------------------------------------------------
	private ImageButton m_ibBack = null;
	private Button m_btnSubmitAddFriend;
	private EditText m_etAddFriend;
	/**
	 * Static and shared with FriendFragmentDetails, which removes a friend from it after deletion.
	 * A listing reply assigns a new list to it, and the adapter is refilled from that list by
	 * clear and addAll.
	 */
	public static List<FriendEntity> m_listFriends = new ArrayList<FriendEntity>();
	private ListView m_listViewFriends;
	private FriendsListAdapter m_listFriendsAdapter;

	private LinearLayout m_lnFriendLoading;

	private ImageView m_imgLoading;

	private Dialog mProgress;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_friends, container, false);

		// anh xa
		m_btnSubmitAddFriend = (Button) v.findViewById(R.id.btnSubmitAddFriend);
		m_etAddFriend = (EditText) v.findViewById(R.id.etAddFriend);
		m_imgLoading = (ImageView) v.findViewById(R.id.imgFriendLoading);
		m_lnFriendLoading = (LinearLayout) v.findViewById(R.id.lnFriendLoading);
		// list view
		m_listViewFriends = (ListView) v.findViewById(R.id.listViewAccount);

		// setup
		showSupportActionBar(true);
		setTitle(getResources().getString(R.string.left_menu_instructor_menu));
		setIcon(getResources().getDrawable(R.drawable.ic_left_menu_instructor));

		// get custom actionbar
		m_ibBack = (ImageButton) getActivity().findViewById(R.id.ibBack);
		m_ibBack.setVisibility(View.VISIBLE);

		// ====================================
		// set events
		// ====================================
		m_ibBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		
		m_btnSubmitAddFriend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addFriend();				
			}
		});
		
		// progress dialog
		mProgress = new Dialog(getActivity());
		mProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mProgress.setContentView(R.layout.loading_dialog);
		mProgress.setCancelable(false);
		mProgress.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mProgress.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		// The request is asynchronous, so the adapter created below starts with whatever
		// m_listFriends already holds, possibly from an earlier visit. It is refilled when the
		// reply arrives. When offline, no request is made and those earlier contents stay on
		// screen.
		getDataFriends();
		m_listFriendsAdapter = new FriendsListAdapter(getActivity().getBaseContext(), m_listFriends);
		m_listViewFriends.setAdapter(m_listFriendsAdapter);
		// event listview item click
		m_listViewFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped friend's sent-workout history is reloaded from the local store by
				// friend id before the entity is passed on. This replaces the list parsed from the
				// server reply.
				FriendEntity friendEntity = (FriendEntity) m_listViewFriends.getItemAtPosition(position);
				friendEntity.setListWorkoutSentHistory(DataController.getInstance().getListWorkoutSent(
						friendEntity.getId()));
				// pass entity to friend fragment details
				Bundle args = new Bundle();
				// The key must match the one FriendFragmentDetails reads, and FriendEntity must be
				// Serializable for putSerializable.
				args.putSerializable("FRIEND_ENTITY", friendEntity);
				FriendFragmentDetails fragmentDetails = new FriendFragmentDetails();
				fragmentDetails.setArguments(args);

				replaceFragment(fragmentDetails, FriendFragmentDetails.class.getSimpleName(), null);
			}
		});
		// khi vao mang hinh nguoi ban => clear thong bao so luong friend
		UserEnv.setNotifyCountFriend(getActivity(), 0);
		return v;
	}

	/**
	 * Replaces the static list with the friends stored by DataController. The adapter is not
	 * touched here.
	 */
	private void getListFriends() {
		m_listFriends = DataController.getInstance().getListFriends();
	}

	private void addFriend() {
		// Input is validated before the connection check, so a bad email gets the toast even when
		// offline.
		if (validateData()) {
			if (CommonUtils.hasConnection(getActivity().getBaseContext())) {
				requestAddFriend();
			} else {
				CommonUtils.showMessage(getActivity(), "", getResources().getString(R.string.connection_not_avaiable));
			}
		}
	}

	/**
	 * An empty field fails the first branch before isMailValid is called. Both failures show the
	 * same toast and move focus back to the email field.
	 */
	private boolean validateData() {
		String email = m_etAddFriend.getText().toString();

		if (email.equals("")) {
			Toast.makeText(getActivity().getApplicationContext(), "please check email", Toast.LENGTH_LONG).show();
			m_etAddFriend.requestFocus();
			return false;
		} else if (!CommonUtils.isMailValid(email)) {
			Toast.makeText(getActivity().getApplicationContext(), "please check email", Toast.LENGTH_LONG).show();
			m_etAddFriend.requestFocus();
			return false;
		}
		return true;
	}

	/**
	 * Offline, nothing happens: no request, no message and no loading dialog.
	 */
	private void getDataFriends() {
		if (CommonUtils.hasConnection(getActivity().getBaseContext())) {
			
			requestGetFriends();
		}
	}

	private void requestAddFriend() {
		// define action of service
		mServiceAction = 2;
		final RequestQueue queue = VolleyRequest.getRequestQueue();
		// The email is captured now, so edits made while the request is pending do not change the
		// posted address. The failure message at the error listener, however, reads the field
		// again.
		final String email = m_etAddFriend.getText().toString();

		/***** khai bao post kieu param ********/
		final StringRequest strReq = new StringRequest(Request.Method.POST, getResources().getString(R.string.url_webservice)
				+ "add_friend", createReqSuccessListener(),
				createReqErrorListener()) {

			@Override
			protected Map<String, String> getParams() throws com.android.volley.AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("api_key", getResources().getString(R.string.api_key_webservice));
				params.put("member_hash", UserEnv.getMemberHash(getActivity().getBaseContext()));
				params.put("friends_email", email);
				return params;
			}
		};

		// The rotation restarts an animation that has ended, or else loads a new one. The submit
		// button is hidden while the request is pending, so it cannot be submitted twice.
		m_imgLoading.setVisibility(View.VISIBLE);

		if (m_imgLoading.getAnimation() != null && m_imgLoading.getAnimation().hasEnded()) {
			m_imgLoading.getAnimation().startNow();
		} else {
			Animation anim = AnimationUtils.loadAnimation(getActivity().getBaseContext(),
					R.anim.workout_downloading_rotation);
			m_imgLoading.startAnimation(anim);
		}

		m_btnSubmitAddFriend.setVisibility(View.INVISIBLE);
		m_lnFriendLoading.setVisibility(View.VISIBLE);
		
		// A per-request tag lets the queue cancel these requests by tag with
		// RequestQueue.cancelAll.
		strReq.setTag(TAG + "requestAddFriend");
		queue.add(strReq);
		// The timeout cancels this request alone, and only while it is unanswered; a cancelled
		// Volley request delivers neither listener, so this runnable restores the button itself.
		new Handler().postDelayed(new Runnable() {
				
		@Override
		public void run() {
			if (queue != null && !strReq.hasHadResponseDelivered()) {
				strReq.cancel();
			    m_lnFriendLoading.setVisibility(View.GONE);
			    m_btnSubmitAddFriend.setVisibility(View.VISIBLE);
			}
		  }
		}, TIME_OUT_ADD_FRIEND);
	}

	/**
	 * Posts only the api key and member hash to get_friends, and shows the modal loading dialog
	 * until a listener dismisses it.
	 */
	private void requestGetFriends() {
		// define action of service
		mServiceAction = 1;
		RequestQueue requestQueue = VolleyRequest.getRequestQueue();

		StringRequest stringRequest = new StringRequest(Request.Method.POST, getResources().getString(
				R.string.url_webservice)
				+ "get_friends", createReqSuccessListener(),
				createReqErrorListener()) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("api_key", getResources().getString(R.string.api_key_webservice));
				params.put("member_hash", UserEnv.getMemberHash(getActivity().getBaseContext()));
				return params;
			}
		};
		stringRequest.setTag(TAG + "requestGetFriends");
		CommonUtils.showLoading(getActivity().getBaseContext(), mProgress);
		requestQueue.add(stringRequest);
	}

	private Response.Listener<String> createReqSuccessListener() {
		return new Response.Listener<String>() {

			@Override
			public void onResponse(String responseData) {
				// An answer that comes after the user has left the screen has nothing to show.
				if (!isAdded()) {
					return;
				}
				// Values other than 1 or 2 fall through, so nothing is handled.
				switch (mServiceAction) {
				case 1:
					responseSuccessListingFriend(responseData);
					break;

				case 2:
					responseSuccessAddFriend(responseData);
					break;
				}

			}

			// Each friend must carry id, name, email, country and a sent_workouts array. A missing
			// key makes getString or getJSONArray throw, and the catch skips saving and refreshing
			// the adapter.
			private void responseSuccessListingFriend(String responseData){
				try {
					// convert rawdata to json
					JSONObject jObj = new JSONObject(responseData);
					String status = jObj.get("status").toString();

					if (status.equals("error")) {
						JSONObject jerrors = jObj.getJSONObject("errors");
						String error = jerrors.get("email").toString();
						// thong bao loi
						CommonUtils.showMessage(getActivity(), "", error);
					} else if (status.equals("success")) {
						// A fresh list is assigned before parsing, so friends from the previous
						// reply are not kept.
						FriendsFragment.m_listFriends = new ArrayList<FriendEntity>();
						JSONArray jFriend = jObj.getJSONArray("friends");
						// duyet len lay tung friend
						for (int i = 0; i < jFriend.length(); i++) {
							// friend
							JSONObject jRec = jFriend.getJSONObject(i);
							final String id = jRec.getString("id");
							final String name = jRec.getString("name");
							final String email = jRec.getString("email");
							final String country = jRec.getString("country");
							// danh sach nhung bai tap day cho friend
							List<WorkoutSentHistory> listWorkoutSentHistory = new ArrayList<WorkoutSentHistory>();
							JSONArray jSent_workouts = jRec.getJSONArray("sent_workouts");
							// duyet tung bai tap
							for (int j = 0; j < jSent_workouts.length(); j++) {
								JSONObject jSent_workout = jSent_workouts.getJSONObject(j);
								final String uuid = jSent_workout.getString("uuid");
								final String sent_date = jSent_workout.getString("sent_date");
								// Each entry pairs the friend's id with one workout uuid and its
								// sent_date; a friend with two elements in sent_workouts gets two
								// entries.
								WorkoutSentHistory workoutSentHistory = new WorkoutSentHistory(id, uuid, sent_date);
								listWorkoutSentHistory.add(workoutSentHistory);
							}
							// add relation friend
							FriendEntity friendEntity = new FriendEntity();
							friendEntity.setId(id);
							friendEntity.setName(name);
							friendEntity.setEmail(email);
							friendEntity.setCountry(country);
							friendEntity.setListWorkoutSentHistory(listWorkoutSentHistory);
							// add to data collection
							FriendsFragment.m_listFriends.add(friendEntity);
						}
						// save friends
						DataController.getInstance().saveListFriends(FriendsFragment.m_listFriends);
						m_listFriendsAdapter.clear();
						m_listFriendsAdapter.addAll(m_listFriends);
						m_listFriendsAdapter.notifyDataSetChanged();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Runs after both status branches and after a parse error, so the listing dialog
				// always closes once a reply arrives.
				CommonUtils.dismissLoading(mProgress);
			}
			
			// A success starts getDataFriends. When online, that sets mServiceAction to 1 before
			// the listing reply comes back.
			private void responseSuccessAddFriend(String responseData){
				try {
					// convert rawdata to json
					JSONObject jObj = new JSONObject(responseData);
					String status = jObj.get("status").toString();

					if (status.equals("error")) {
						JSONObject jerrors = jObj.getJSONObject("errors");
						String error = jerrors.get("friends_email").toString();
						// thong bao loi
						CommonUtils.showMessage(getActivity(), "", error);
					} else if (status.equals("success")) {
						//get list friend
						getDataFriends();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (m_imgLoading.getAnimation() != null && m_imgLoading.getAnimation().hasEnded()) {
					m_imgLoading.getAnimation().cancel();
				}

				// The indicator is hidden and the submit button restored in every outcome,
				// including a parse error.
				m_lnFriendLoading.setVisibility(View.GONE);
				m_btnSubmitAddFriend.setVisibility(View.VISIBLE);
			}
		};
	}

	private Response.ErrorListener createReqErrorListener() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				if (!isAdded()) {
					return;
				}
				// For a listing failure only the dialog is closed. For an add failure a message is
				// shown and the submit button comes back.
				switch (mServiceAction) {
				case 1:
					CommonUtils.dismissLoading(mProgress);
					break;
					
				case 2:
					String msg = MessageFormat.format(getActivity().getResources().getString(R.string.unable_to_add_friend),
							m_etAddFriend.getText().toString());
					CommonUtils.showMessage(getActivity(), "", msg);

					if (m_imgLoading.getAnimation() != null && m_imgLoading.getAnimation().hasEnded()) {
						m_imgLoading.getAnimation().cancel();
					}

					m_lnFriendLoading.setVisibility(View.GONE);
					m_btnSubmitAddFriend.setVisibility(View.VISIBLE);
					break;
				}
			}
		};
	}

	/**
	 * Empty; the buttons and list use their own anonymous listeners.
	 */
	@Override
	public void onClick(View v) {
	}
}
