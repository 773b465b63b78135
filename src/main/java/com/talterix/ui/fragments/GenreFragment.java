/*
 * Shows the workout genres in a grid and routes a tap to the matching screen. setDataItemGenre
 * builds the filtered list each time the view is created, and the click handler picks a target by
 * genre id. "received" and "custom" require a logged-in user, and "downloaded" opens its own
 * activity. Any other id opens WorkOutListActivity with that id as "genre_type". The back button
 * and title belong to the host activity's action bar.
 */
package com.talterix.ui.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;

import com.talterix.FlashApp;
import com.talterix.R;
import com.talterix.adapter.GenreAdapter;
import com.talterix.common.CommonUtils;
import com.talterix.common.DataController;
import com.talterix.common.UserEnv;
import com.talterix.entity.ItemGenre;
import com.talterix.ui.InstructorActivity;
import com.talterix.ui.LoginActivity;
import com.talterix.ui.WorkOutDownloadedActivity;
import com.talterix.ui.WorkOutListActivity;

import java.util.ArrayList;
import java.util.List;

public class GenreFragment extends BaseFragmentV2 {

	GridView m_gridViewGenre;
	List<ItemGenre> m_listItems;
	private ImageButton m_ibBack = null;
	/**
	 * Attached to the login alert, it opens LoginActivity with the same right-to-left transition
	 * used elsewhere.
	 */
	private DialogInterface.OnClickListener onLoginButtonClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			Intent logIn = new Intent(getActivity(), LoginActivity.class);
			startActivity(logIn);
			pendingTransitionRight2Left();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_genre, container, false);
		m_gridViewGenre = (GridView) v.findViewById(R.id.gridViewGenre);
		setDataItemGenre();
		GenreAdapter adapter = new GenreAdapter(getActivity(), m_listItems);
		m_gridViewGenre.setAdapter(adapter);
		m_gridViewGenre.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter was built from this same filtered list, so a grid position indexes
				// it directly.
				ItemGenre item = m_listItems.get(position);
				Intent i = new Intent(getActivity(), WorkOutListActivity.class);
				Intent j;
				switch (item.getGenreid()) {
					case "received":
						// When no user is logged in, the login prompt is shown and the method
						// returns early, so no transition animation runs.
						if (!checkUserHasLoggedin()) {
							CommonUtils.showAlertLogin(getActivity(), R.string.you_must_loggin, onLoginButtonClick);
							return;
						} else {
							String userEmail = UserEnv.getUserEmail(FlashApp.getContext());
							// With more than one received entry, the sub folder grid is pushed on
							// the back stack in this container. With zero or one entry,
							// WorkOutListActivity opens directly with an empty friend name. For
							// example, two entries show the sub folder, while one entry opens the
							// list.
							if(DataController.getInstance().getWorkoutReceived(userEmail).size() > 1 ){
								// Several received entries: show them in a sub folder list
								GenreSubFolderFragment receivedFrm = new GenreSubFolderFragment();
								replaceFragment(receivedFrm, GenreSubFolderFragment.class.getSimpleName(), null);
								
							}
							else {
								i.putExtra("genre_type", "received");
								i.putExtra("friend_name", "");
								startActivity(i);
							}
						}
						break;
					case "custom":
						if (!checkUserHasLoggedin()) {
							CommonUtils.showAlertLogin(getActivity(), R.string.you_must_loggin, onLoginButtonClick);
							return;
						} else {
							// Instructor
							j = new Intent(getActivity(), InstructorActivity.class);
							j.putExtra("genre_type", "custom");
							startActivity(j);
						}
						break;
					case "downloaded":
						j = new Intent(getActivity(), WorkOutDownloadedActivity.class);
						j.putExtra("genre_type", "downloaded");
						startActivity(j);
						break;
					default:
						i.putExtra("genre_type", item.getGenreid());
						startActivity(i);
						break;
				}

				// This runs after every case that did not return, including the sub folder
				// replace, so the activity transition is applied even when only a fragment
				// changed.
				pendingTransitionRight2Left();
			}
		});

		// This button lives in the host activity. Tapping it runs the activity's back handling.
		m_ibBack = (ImageButton) getActivity().findViewById(R.id.ibBack);
		m_ibBack.setVisibility(View.VISIBLE);
		m_ibBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		showSupportActionBar(true);
		setTitle(getResources().getString(R.string.genre_title_actionbar));

		return v;
	}

	private boolean checkUserHasLoggedin() {
		// A user counts as logged in when UserEnv holds a non-empty login. TextUtils.isEmpty
		// treats null as empty.
		return !TextUtils.isEmpty(UserEnv.getUserLogin(getActivity()));
	}

	private void setDataItemGenre() {
		List<ItemGenre> list = new ArrayList<ItemGenre>();
		m_listItems = DataController.getInstance().getListGenres();
		for (ItemGenre itemGenre : m_listItems) {
			// A genre with hidden == 1 is kept only when it has at least one visible workout; any
			// other genre is always kept. For example, a hidden genre with 0 visible workouts is
			// dropped from the grid.
			if (itemGenre.getHidden() == 1) {
				if (DataController.getInstance().countVisibleWorkouts(itemGenre) > 0)
					list.add(itemGenre);
			} else {
				list.add(itemGenre);
			}
		}
		// A new list holds the filter result, and the list returned by getListGenres is left
		// unmodified.
		m_listItems = list;
	}
}
