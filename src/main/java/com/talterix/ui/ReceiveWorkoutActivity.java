package com.talterix.ui;

import android.support.v4.app.Fragment;

import com.talterix.ui.fragments.GenreSubFolderFragment;

/**
 * The received workouts, one entry per sender.
 */
public class ReceiveWorkoutActivity extends FragmentHostActivity {

	@Override
	protected Fragment createFragment() {
		// The received-workouts fragment, added only on a fresh start.
		return new GenreSubFolderFragment();
	}
}
