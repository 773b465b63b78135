/*
 * Lists the signed-in user's own workouts in the inherited grid, with an extra entry at position 0
 * that draws an "add" tile and opens workout creation. Any other tile opens the workout detail
 * screen in edit mode. A genre key, read from the hosting activity's intent, sets the action bar
 * title and icon. getWorkoutList puts an empty entity at index 0, so grid positions map straight
 * onto mWorkouts indexes in both the adapter callback and the click handler.
 */
package com.talterix.ui.fragments.instructor;

import android.annotation.SuppressLint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.talterix.R;
import com.talterix.common.DataController;
import com.talterix.common.UserEnv;
import com.talterix.entity.ItemGenre;
import com.talterix.entity.WorkOutEntity;
import com.talterix.ui.fragments.instructor.master.CreateNewWorkOutFragment;
import com.talterix.ui.fragments.workout.WorkOutDetailFragment;
import com.talterix.ui.fragments.workout.WorkOutListFragment;
import com.talterix.volley.RequestManager;

import java.util.List;

public class ListMyClassFragment extends WorkOutListFragment implements
		WorkOutListFragment.WorkOutAdapter.OnAdapterGetViewListener {
	public static String TRANSACTION_NAME = "from ListMyClassFragment";

	/**
	 * Static, so it is shared by every instance, and it keeps an earlier value when a later
	 * activity intent has no extras.
	 */
	private static String mGenreType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The genre comes from the activity's intent extras, not from this fragment's own
		// arguments.
		Bundle args = getActivity().getIntent().getExtras();
		if (args != null) {
			mGenreType = args.getString("genre_type");
		}
	}

	@Override
	protected void setupActionBar() {
		super.setupActionBar();
		// An unknown or null genre key leaves the title and icon as the base class set them.
		ItemGenre genre = DataController.getInstance().getGenre(mGenreType);
		if (genre != null) {
			setTitle(genre.getTitle());

			// The icon path from the genre is appended to the base URL. On success the bitmap
			// becomes the action bar icon, and on error the icon is left unchanged.
			RequestManager
			.loader()
			.useDefaultLoader()
			.obtain()
			.get("https://assets.example/workouts".concat(genre.getIcon()),
					new ImageLoader.ImageListener() {
						@SuppressLint("NewApi")
						@Override
						public void onResponse(ImageLoader.ImageContainer response,
								boolean isImmediate) {
							BitmapDrawable d = new BitmapDrawable(response.getBitmap());
							setIcon(d);
						}

						@Override
						public void onErrorResponse(VolleyError error) {
							
						}
					});
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v =  super.onCreateView(inflater, container, savedInstanceState);
		mWorkouts = getWorkoutList();
		mAdapter = new WorkOutAdapter(getActivity(), this, mWorkouts);
		mGridview.setAdapter(mAdapter);
		// Registering this fragment lets onAdapterGetView replace or adjust the view for each row
		// the adapter builds.
		mAdapter.registerOnAdapterGetViewListener(this);
		return v;
	}

	@Override
	public View onAdapterGetView(int position, WorkOutEntity item,
			WorkOutListFragment.WorkOutAdapter.ViewHolder holder) {
		// Position 0 is the placeholder entity, so it gets a freshly inflated "add" tile and the
		// holder is not used.
		if (position == 0) {
			View v = View.inflate(getActivity(),
					R.layout.mockup_item_myclass_add_more, null);
			return v;
		} else {
			// Real workouts show only the first download-state button, labelled with the "go"
			// text.
			holder.buttonDownloadState2.setVisibility(View.INVISIBLE);
			holder.buttonDownloadState.setVisibility(View.VISIBLE);
			holder.buttonDownloadState.setText(getActivity().getResources()
					.getString(R.string.workout_download_state_go));
			return holder.rootView;
		}
	}

	@Override
	protected List<WorkOutEntity> getWorkoutList() {
		String email = UserEnv.getUserEmail(getActivity());
		List<WorkOutEntity> data = DataController.getInstance()
				.getMyWorkoutList(email);
		// This inserts into the list that DataController returned. For example, with 3 saved
		// workouts the list has 4 items, and tapping position 2 opens the workout at index 2.
		data.add(0, new WorkOutEntity());
		return data;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if (position == 0) {
			replaceFragment(new CreateNewWorkOutFragment(),
					CreateNewWorkOutFragment.class.getSimpleName(),
					TRANSACTION_NAME);
		} else {
			// No offset is needed here because the placeholder already occupies index 0.
			WorkOutEntity workOutEntity = mWorkouts.get(position);
			WorkOutDetailFragment workOutDetailFragment = new WorkOutDetailFragment();

			Bundle args = new Bundle();
			args.putString("workout_id",
					workOutEntity.workoutId);
			args.putBoolean("is_edit_mode", true);
			workOutDetailFragment.setArguments(args);

			super.replaceFragment(workOutDetailFragment,
					WorkOutDetailFragment.class.getSimpleName(),
					TRANSACTION_NAME);
		}
	}

	@Override
	protected boolean isHandledWorkOutDownloadProgess() {
		return false;
	}
}
