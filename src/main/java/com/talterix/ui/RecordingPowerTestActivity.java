package com.talterix.ui;

import android.support.v4.app.Fragment;

import com.talterix.ui.fragments.workout.WorkOutRecordingPowerTestFragment;

/**
 * Shows the power test the bike runs.
 */
public class RecordingPowerTestActivity extends FragmentHostActivity {

	@Override
	protected Fragment createFragment() {
		// The power test fragment, added only on a fresh start.
		return new WorkOutRecordingPowerTestFragment();
	}
}
