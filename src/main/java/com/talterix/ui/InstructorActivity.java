package com.talterix.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.talterix.ui.fragments.instructor.ListMyClassFragment;

/**
 * The instructor's own classes (genre "custom"); building a class opens from it.
 */
public class InstructorActivity extends FragmentHostActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The home screen opens this without extras; the list needs its genre to load.
		if (!getIntent().hasExtra("genre_type")) {
			getIntent().putExtra("genre_type", "custom");
		}
		// The extra is set before super.onCreate, which creates the list fragment that needs the
		// genre.
		super.onCreate(savedInstanceState);
	}

	@Override
	protected Fragment createFragment() {
		return new ListMyClassFragment();
	}
}
