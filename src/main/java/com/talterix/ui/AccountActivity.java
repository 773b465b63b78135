package com.talterix.ui;

import android.support.v4.app.Fragment;

import com.talterix.ui.fragments.account.AccountFragment;

/**
 * The logged-in member's account; editing opens from it.
 */
public class AccountActivity extends FragmentHostActivity {

	/**
	 * The account screen's fragment; the host adds it only on a fresh start.
	 */
	@Override
	protected Fragment createFragment() {
		return new AccountFragment();
	}
}
