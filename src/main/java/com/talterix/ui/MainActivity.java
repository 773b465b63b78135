package com.talterix.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.talterix.ble.BluetoothController;
import com.talterix.ui.fragments.MainFragment;

/**
 * Home screen: MainFragment with the side drawer; it keeps the bike's UART service bound while it
 * lives.
 */
public class MainActivity extends FragmentHostActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initializeDrawer();
		// The service is bound after the drawer and fragment are set up, and released in
		// onDestroy.
		BluetoothController.getInstance().initServiceOnActivity(this);
	}

	@Override
	protected Fragment createFragment() {
		return new MainFragment();
	}

	@Override
	protected void onDestroy() {
		// This pairs with initServiceOnActivity in onCreate and runs before super.onDestroy.
		BluetoothController.getInstance().teardownFromActivity(this);
		super.onDestroy();
	}
}
