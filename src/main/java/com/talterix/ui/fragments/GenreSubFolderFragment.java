/*
 * Lists the current user's received workout entries, one grid cell each, reusing GenreFragment's
 * layout. Tapping an entry opens WorkOutListActivity with "genre_type" set to "received" and
 * "friend_name" set to that entry's title. GenreFragment pushes this fragment on the back stack,
 * and its back button pops that entry to return.
 */
package com.talterix.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;

import com.talterix.FlashApp;
import com.talterix.R;
import com.talterix.adapter.WorkoutReceivedAdapter;
import com.talterix.common.DataController;
import com.talterix.common.UserEnv;
import com.talterix.entity.ItemGenre;
import com.talterix.ui.WorkOutListActivity;

import java.util.List;

public class GenreSubFolderFragment extends BaseFragmentV2 {

	GridView m_gridViewGenre;
	List<ItemGenre> m_listItems;
	private ImageButton m_ibBack = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_genre, container, false);
		m_gridViewGenre = (GridView) v.findViewById(R.id.gridViewGenre);
		setDataItemGenre();
		WorkoutReceivedAdapter adapter = new WorkoutReceivedAdapter(getActivity(), m_listItems);
		m_gridViewGenre.setAdapter(adapter);
		m_gridViewGenre.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ItemGenre item = m_listItems.get(position);
				Intent i = new Intent(getActivity(), WorkOutListActivity.class);

				i.putExtra("genre_type", "received");
				// The entry's title is the value passed as the "friend_name" extra.
				i.putExtra("friend_name", item.getTitle());
				startActivity(i);
				pendingTransitionRight2Left();
			}
		});

		m_ibBack = (ImageButton) getActivity().findViewById(R.id.ibBack);
		m_ibBack.setVisibility(View.VISIBLE);
		m_ibBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This pops only this back stack entry, so the genre grid returns instead of the
				// activity closing. Popping recreates GenreFragment's view, and its onCreateView
				// sets its own listener on this shared button again.
				getFragmentManager().popBackStack();
			}
		});

		showSupportActionBar(true);
		setTitle(getResources().getString(R.string.genre_title_actionbar));

		return v;
	}

	private void setDataItemGenre() {
		String userEmail = UserEnv.getUserEmail(FlashApp.getContext());
		// The query uses the email stored in UserEnv, the same one GenreFragment used to decide to
		// open this screen.
		m_listItems = DataController.getInstance().getWorkoutReceived(userEmail);
	}
}
