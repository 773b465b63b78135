/*
 * Hosts the workout list screen: onCreate sets the layout, reads the "is_from_gcm" flag from the
 * starting intent and places a WorkOutListFragment in the fragment container. On back press that
 * flag decides whether MainActivity is started first. Billing results go to InAppBillingController
 * before the default handling.
 */
package com.talterix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.talterix.FlashApp;
import com.talterix.R;
import com.talterix.common.InAppBillingController;
import com.talterix.ui.fragments.workout.WorkOutListFragment;

public class WorkOutListActivity extends BaseActivity {
	public final static String TAG = "WorkOutListActivity";
	/**
	 * Set only from the "is_from_gcm" extra in onCreate, and false when the extra is absent.
	 */
	private boolean isFromGCM = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_workout);
		FlashApp app = (FlashApp) getApplication();
		isFromGCM = getIntent().getBooleanExtra("is_from_gcm", false);
		initFragment(new WorkOutListFragment());
	}

	private void initFragment(Fragment fragment) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// A replace with no back stack entry means the container holds only this fragment, and
		// back leaves the activity instead of popping a fragment.
		transaction.replace(R.id.fragment_container, fragment);
		transaction.commit();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The billing controller sees the result first, so a purchase flow started from this
		// screen gets its outcome. The super call then does the framework's usual dispatch.
		InAppBillingController.getInstace().handleActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {		
		// When opened with the flag, MainActivity starts before this activity finishes, so back
		// lands there. super.onBackPressed still runs in both cases.
		if (isFromGCM) {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			pendingTransitionRight2Left();
		}

		super.onBackPressed();
	}
}
