package com.talterix.ui;

import android.support.v4.app.Fragment;

import com.talterix.ui.fragments.workout.WorkOutRecordingFragment;

/**
 * Records an open-goal ride on the connected bike.
 */
public class RecordingActivity extends FragmentHostActivity {

	@Override
	protected Fragment createFragment() {
		// The recording fragment, added only on a fresh start.
		return new WorkOutRecordingFragment();
	}
}
