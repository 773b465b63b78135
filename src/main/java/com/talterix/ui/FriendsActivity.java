package com.talterix.ui;

import android.support.v4.app.Fragment;

import com.talterix.ui.fragments.friend.FriendsFragment;

/**
 * The member's friends and the workouts sent to them.
 */
public class FriendsActivity extends FragmentHostActivity {

	@Override
	protected Fragment createFragment() {
		// The friends screen's fragment, added only on a fresh start.
		return new FriendsFragment();
	}
}
