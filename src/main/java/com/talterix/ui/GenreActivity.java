/*
 * Hosts the genre grid fragment in the shared single-fragment screen.
 */
package com.talterix.ui;

import android.support.v4.app.Fragment;

import com.talterix.ui.fragments.GenreFragment;

/**
 * Grid of workout genres.
 */
public class GenreActivity extends FragmentHostActivity {

	@Override
	protected Fragment createFragment() {
		return new GenreFragment();
	}
}
