/*
 * Shows the app demo screen, opened from the side drawer's demo entry, on top of the base
 * activity's keep-screen-on window and custom action bar.
 */
package com.talterix.ui;

import android.os.Bundle;

import com.talterix.FlashApp;
import com.talterix.R;

public class AppDemoActivity extends BaseActivity{
	public static final String TAG = "AppDemoActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FlashApp application = (FlashApp) getApplication();
		setContentView(R.layout.app_demo_activity);
	}
}
