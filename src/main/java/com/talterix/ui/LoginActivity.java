package com.talterix.ui;

import android.support.v4.app.Fragment;

import com.talterix.ui.fragments.account.LoginFragment;

/**
 * Login screen; sign-up and password reset open from it.
 */
public class LoginActivity extends FragmentHostActivity {

	@Override
	protected Fragment createFragment() {
		// The login screen's fragment, added only on a fresh start.
		return new LoginFragment();
	}
}
