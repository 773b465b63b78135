/*
 * Hosts the workout history fragment in the shared single-fragment screen, which supplies the
 * layout and back handling.
 */
package com.talterix.ui;

import android.support.v4.app.Fragment;

import com.talterix.ui.fragments.workouthistory.WorkoutHistoryFragment;

/**
 * The recorded workouts.
 */
public class WorkOutHistoryActivity extends FragmentHostActivity {

	@Override
	protected Fragment createFragment() {
		return new WorkoutHistoryFragment();
	}
}
