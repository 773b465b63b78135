package com.talterix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.talterix.R;
import com.talterix.common.InAppBillingController;

/**
 * Base of the screens that show one fragment in activity_workout's fragment_container. Opened from
 * a push message (is_from_gcm), leaving the first fragment goes to the main screen.
 */
abstract class FragmentHostActivity extends BaseActivity {
	/**
	 * Read once in onCreate. It only changes what back does on the first fragment.
	 */
	private boolean isFromGCM = false;

	/**
	 * Each subclass returns a new instance of its screen's fragment. Called only when there is no
	 * saved state.
	 */
	protected abstract Fragment createFragment();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_workout);
		isFromGCM = getIntent().getBooleanExtra("is_from_gcm", false);
		// After a restart the fragment manager brings back its own fragments.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, createFragment()).commit();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A workout detail shown here may start a purchase, whose result comes back to this screen.
		InAppBillingController.getInstace().handleActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// With an empty back stack, this back finishes the activity, so the main screen is started
		// first and is what shows next.
		if (isFromGCM && getSupportFragmentManager().getBackStackEntryCount() == 0) {
			startActivity(new Intent(this, MainActivity.class));
			pendingTransitionRight2Left();
		}
		super.onBackPressed();
	}
}
