package com.talterix.ui;

import android.support.v4.app.Fragment;

import com.talterix.ui.fragments.workout.WorkOutLaunchFragment;

/**
 * Resumes the workout left running (pref current_workout): a launch screen without arguments resumes it.
 */
public class WorkOutCompleteActivity extends FragmentHostActivity {

	@Override
	protected Fragment createFragment() {
		// No arguments are set, so the launch fragment resumes the running workout.
		return new WorkOutLaunchFragment();
	}
}
