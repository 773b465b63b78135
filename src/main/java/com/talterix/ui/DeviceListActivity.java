/*
 * Shows the bikes found by a Bluetooth scan in a list, or a single simulated bike when
 * Utils.shouldSimulateBikes() holds. The scan controller calls back addDevice, removeAllDevices
 * and scanFailed. Each found device is kept by address, so a tapped row, which carries only a name
 * and an address, can be turned back into its BluetoothDevice. Tapping a row hands the bike to the
 * application and closes the screen with RESULT_OK.
 */
package com.talterix.ui;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.talterix.FlashApp;
import com.talterix.R;
import com.talterix.adapter.TestDeviceListAdapter;
import com.talterix.ble.BluetoothController;
import com.talterix.util.TestDevice;
import com.talterix.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Lists the bikes the scan finds; picking one connects it (or, with simulated bikes, makes it the
 * app's test device) and goes back to the home screen, which stops the scan.
 */
public class DeviceListActivity extends BaseActivity implements BluetoothController.IScanEventHandler,
		TestDeviceListAdapter.OnTestItemClickListener {

	/**
	 * Keyed by address, so a device reported again replaces its earlier entry. Only the real-scan
	 * branch fills it, so it stays empty while bikes are simulated.
	 */
	private final Map<String, BluetoothDevice> mDevices = new HashMap<String, BluetoothDevice>();
	private TestDeviceListAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		ListView listView = (ListView) findViewById(android.R.id.list);
		listView.setEmptyView(findViewById(android.R.id.empty));
		mAdapter = new TestDeviceListAdapter(this, R.layout.item_device_list, new ArrayList<TestDevice>());
		mAdapter.setOnTestItemClickListener(this);
		listView.setAdapter(mAdapter);

		setActionbarTitle(getString(R.string.connect_bike));
		ImageButton ibBack = (ImageButton) findViewById(R.id.ibBack);
		ibBack.setVisibility(View.VISIBLE);
		ibBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		if (Utils.shouldSimulateBikes()) {
			// An emulator has no bike to scan for: it offers a simulated one.
			mAdapter.addList(new TestDevice("Simulated bike", "00:00:00:00:00:01"));
		} else {
			// The activity serves both as the scan's context and as its event handler, so the scan
			// reaches this screen through the overridden callbacks below.
			BluetoothController.getInstance().initScanWithActivity(this, this);
		}
	}

	@Override
	public void addDevice(BluetoothDevice device) {
		mDevices.put(device.getAddress(), device);
		mAdapter.addList(new TestDevice(device.getName(), device.getAddress()), device.getAddress());
	}

	@Override
	public void removeAllDevices() {
		mDevices.clear();
		mAdapter.removeAll();
	}

	@Override
	public void scanFailed(int errorCode) {
		Toast.makeText(this, R.string.problem_please_try_again, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void OnTestItemClick(TestDevice testDevice) {
		FlashApp app = (FlashApp) getApplication();
		if (Utils.shouldSimulateBikes()) {
			app.setTestDevice(testDevice);
		} else {
			// Turns the row back into its device through the address; the map holds only devices
			// that came through addDevice.
			app.connectToDevice(mDevices.get(testDevice.getAddress()));
		}
		// RESULT_OK tells the caller a bike was chosen; backing out without a choice does not set
		// it.
		setResult(RESULT_OK);
		finish();
		pendingTransitionLeft2Right();
	}
}
