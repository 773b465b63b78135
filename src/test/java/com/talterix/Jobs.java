package com.talterix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.talterix.common.UserEnv;
import com.talterix.ui.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** User jobs that tests of other jobs start from, run through the screens as a user runs them. */
public final class Jobs {

	private Jobs() {
	}

	/**
	 * Logs a member in from a screen with the drawer (e.g. home): its login row, then the login form. Returns
	 * once the login screen has closed and the member's profile is stored.
	 */
	public static void logIn(Activity from, String email, String password) throws Exception {
		from.findViewById(R.id.rlLeftMenuLoginMenu).performClick();
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class,
				shadowOf(from).getNextStartedActivity()).setup();
		((EditText) login.get().findViewById(R.id.etEmailLogin)).setText(email);
		((EditText) login.get().findViewById(R.id.etPasswordLogin)).setText(password);
		login.get().findViewById(R.id.btnLogin).performClick();
		AppStart.runUntil(() -> login.get().isFinishing() && !UserEnv.getUserLogin(from).isEmpty(), 10000);
		login.pause().stop().destroy();
	}
}
