/*
 * Lists the downloaded workouts by reusing the workout list screen with its data source switched
 * to DataController's downloaded list.
 */
package com.talterix.ui;

import android.support.v4.app.Fragment;

import com.talterix.common.DataController;
import com.talterix.entity.WorkOutEntity;
import com.talterix.ui.fragments.workout.WorkOutListFragment;

import java.util.List;

/**
 * The workouts downloaded to this device, whatever their genre.
 */
public class WorkOutDownloadedActivity extends FragmentHostActivity {

	@Override
	protected Fragment createFragment() {
		return new DownloadedListFragment();
	}

	/**
	 * Static and public, so the fragment manager can re-create it after a restart. It overrides
	 * only where the list's entries come from.
	 */
	public static class DownloadedListFragment extends WorkOutListFragment {
		@Override
		protected List<WorkOutEntity> getWorkoutList() {
			return DataController.getInstance().getDownloadedWorkoutList();
		}
	}
}
