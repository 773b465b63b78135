/*
 * Lets the member tick friends and sends the workout named by the BUNDLE_WORKOUT_ID argument to
 * all of them in one request. Tapping a row flips that friend's checked flag. The assign button
 * joins the ticked ids into one comma-separated string and queues an AssignWorkoutRequest on the
 * default queue, with this fragment as both listener and error listener. A success reply pops the
 * back stack, any other reply shows an error message from the server, and a network failure shows
 * a retry prompt. The loading dialog covers the time between sending and either reply.
 */
package com.talterix.ui.fragments.workout;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talterix.R;
import com.talterix.adapter.FriendsAssignListAdapter;
import com.talterix.common.CommonUtils;
import com.talterix.common.DataController;
import com.talterix.entity.FriendEntity;
import com.talterix.ui.fragments.BaseFragmentV2;
import com.talterix.volley.RequestManager;
import com.talterix.volley.request.AssignWorkoutRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one of the member's own workouts to the friends ticked in the list (assign_workout), then
 * goes back to the workout.
 */
public class WorkOutFriendAssignFragment extends BaseFragmentV2 implements AdapterView.OnItemClickListener,
		View.OnClickListener, Response.Listener<String>, Response.ErrorListener {

	private String mWorkoutId;
	private List<FriendEntity> mFriends;
	private FriendsAssignListAdapter mAdapter;
	private Dialog mProgress;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mWorkoutId = getArguments().getString(BUNDLE_WORKOUT_ID);
		// The ticked state is kept on these FriendEntity objects through their checked field, not
		// in the adapter.
		mFriends = DataController.getInstance().getListFriends();

		View view = inflater.inflate(R.layout.fragment_workout_friend_assign, container, false);
		ListView listView = (ListView) view.findViewById(R.id.listViewFriendAssign);
		Button btnAssign = (Button) view.findViewById(R.id.btnAssignWorkout);
		applyFont(btnAssign);

		mAdapter = new FriendsAssignListAdapter(getActivity(), mFriends);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		btnAssign.setOnClickListener(this);

		// The back button belongs to the host activity's layout, not to this fragment's view, so
		// it is looked up through getActivity().
		ImageButton ibBack = (ImageButton) getActivity().findViewById(R.id.ibBack);
		ibBack.setVisibility(View.VISIBLE);
		ibBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		setTitle(DataController.getInstance().getSimpleWorkOut(mWorkoutId).title);

		// Not cancelable, so the user cannot dismiss it while a request is running. Only
		// onResponse and onErrorResponse dismiss it.
		mProgress = new Dialog(getActivity());
		mProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mProgress.setContentView(R.layout.loading_dialog);
		mProgress.setCancelable(false);
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes mFriends directly, which matches because the adapter was built on
		// this same list.
		FriendEntity friend = mFriends.get(position);
		friend.checked = !friend.checked;
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		List<String> ids = new ArrayList<String>();
		for (FriendEntity friend : mFriends) {
			if (friend.checked) {
				ids.add(friend.getId());
			}
		}
		// With no friend ticked, nothing is sent and no message is shown.
		if (ids.isEmpty()) {
			return;
		}
		if (!CommonUtils.hasConnection(getActivity())) {
			CommonUtils.showMessage(getActivity(), "", getString(R.string.connection_not_avaiable));
			return;
		}
		CommonUtils.showLoading(getActivity(), mProgress);
		// Example: ticked friends with ids 7 and 12 give "7,12". The default queue delivers on the
		// main thread, so the callbacks can touch views and dialogs.
		RequestManager.queue().useDefaultQueue()
				.addRequest(new AssignWorkoutRequest(getActivity(), mWorkoutId, TextUtils.join(",", ids)), this, this)
				.start();
	}

	@Override
	public void onResponse(String response) {
		CommonUtils.dismissLoading(mProgress);
		try {
			JSONObject jsonObj = new JSONObject(response);
			if (jsonObj.getString("status").equals("success")) {
				// Returns to the screen this fragment was pushed from.
				getFragmentManager().popBackStack();
			} else {
				JSONObject errors = jsonObj.getJSONObject("errors");
				// Shows a single message: the value under whichever key the errors object's
				// iterator yields first.
				CommonUtils.showMessage(getActivity(), "", errors.getString(errors.keys().next()));
			}
		} catch (JSONException e) {
			// A reply that is not JSON, or that lacks status or errors, is only logged. The dialog
			// is already dismissed above, so the screen stays usable.
			e.printStackTrace();
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		CommonUtils.dismissLoading(mProgress);
		CommonUtils.showMessage(getActivity(), "", getString(R.string.problem_please_try_again));
	}
}
