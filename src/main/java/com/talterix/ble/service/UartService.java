/*
 * Connects to one BLE device's UART-style GATT service and reports what happens as in-process
 * broadcasts. Calls must come in order: initialize before connect; connect opens the GATT link
 * with mGattCallback. When the link is up, the callback starts service discovery. Once discovery
 * is announced, enableTXNotification lets incoming bytes reach onCharacteristicChanged, and
 * writeRXCharacteristic sends bytes out. mConnectionState is written by both connect and the
 * callback.
 */
package com.talterix.ble.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.talterix.ble.util.Log;

import java.util.UUID;

/**
 * Bound service that talks to the bike over the Nordic UART GATT service: it connects, enables
 * notifications of the TX characteristic and writes the RX characteristic. Connection events and
 * received bytes go out as local broadcasts, which BluetoothController listens for.
 */
public class UartService extends Service {

	private static final String TAG = UartService.class.getSimpleName();

	/**
	 * Holds both UART characteristics. It is looked up again on every enable or write, so it
	 * resolves only after discovery has finished.
	 */
	public static final UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	/**
	 * Characteristic the app writes to in writeRXCharacteristic.
	 */
	public static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	/**
	 * Characteristic the device notifies on; each new value arrives here as ACTION_DATA_AVAILABLE.
	 */
	public static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
	/**
	 * Standard Client Characteristic Configuration Descriptor; writing ENABLE_NOTIFICATION_VALUE
	 * to it asks the device to start sending notifications.
	 */
	public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * These actions go out through LocalBroadcastManager, so receivers must register there, not on
	 * a Context, to get them.
	 */
	public static final String ACTION_GATT_CONNECTED = "com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_DATA_AVAILABLE = "com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE";
	/**
	 * Sent when the UART service or the characteristic needed by an enable or a write is not among
	 * the discovered services.
	 */
	public static final String DEVICE_DOES_NOT_SUPPORT_UART = "com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART";
	/**
	 * Key of the byte[] payload in ACTION_DATA_AVAILABLE intents.
	 */
	public static final String EXTRA_DATA = "com.nordicsemi.nrfUART.EXTRA_DATA";

	private final IBinder mBinder = new LocalBinder();
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Null before the first connect and after close; set by connect.
	 */
	private BluetoothGatt mBluetoothGatt;
	/**
	 * Holds the last state seen: connect sets CONNECTING, then each onConnectionStateChange
	 * overwrites it.
	 */
	private int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;

	/**
	 * Lets a client in the same process, bound through onBind, call this service's methods
	 * directly.
	 */
	public class LocalBinder extends Binder {
		public UartService getService() {
			return UartService.this;
		}
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Every new state is stored, but only CONNECTED and DISCONNECTED are broadcast.
			mConnectionState = newState;
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcastUpdate(new Intent(ACTION_GATT_CONNECTED));
				// Discovery is started here so that ACTION_GATT_SERVICES_DISCOVERED can follow;
				// the log shows whether discoverServices accepted the request.
				Log.i(TAG, "Connected to GATT server, discovering services: " + gatt.discoverServices());
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				broadcastUpdate(new Intent(ACTION_GATT_DISCONNECTED));
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// A failed discovery is only logged, so listeners get no discovery broadcast.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
			} else {
				Log.w(TAG, "onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// The value is read at callback time and sent as a byte[] extra under EXTRA_DATA.
			broadcastUpdate(new Intent(ACTION_DATA_AVAILABLE).putExtra(EXTRA_DATA, characteristic.getValue()));
		}
	};

	private void broadcastUpdate(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/** @return false if this device has no Bluetooth adapter. */
	public boolean initialize() {
		// Must run before connect, which uses mBluetoothAdapter.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		return mBluetoothAdapter != null;
	}

	/** Connects to the GATT server of the device with this address; the result comes as a broadcast. */
	public void connect(String address) {
		// With autoConnect false this is a direct attempt; the outcome arrives later through
		// mGattCallback as a broadcast.
		mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
		mConnectionState = BluetoothProfile.STATE_CONNECTING;
	}

	public int getConnectionState() {
		return mConnectionState;
	}

	public void disconnect() {
		// Only requests the disconnect; ACTION_GATT_DISCONNECTED comes later from the callback,
		// and close is still needed to release the client.
		mBluetoothGatt.disconnect();
	}

	public void close() {
		// After close the object cannot be reused, so a new connect must come before any other
		// call.
		mBluetoothGatt.close();
		mBluetoothGatt = null;
	}

	/** Turns on notifications of the TX characteristic, locally and in its CCCD on the device. */
	public void enableTXNotification() {
		// Call after ACTION_GATT_SERVICES_DISCOVERED, because getService finds only services
		// already discovered.
		BluetoothGattService rxService = mBluetoothGatt.getService(RX_SERVICE_UUID);
		BluetoothGattCharacteristic txChar = rxService == null ? null : rxService.getCharacteristic(TX_CHAR_UUID);
		if (txChar == null) {
			broadcastUpdate(new Intent(DEVICE_DOES_NOT_SUPPORT_UART));
			return;
		}
		// The local switch only routes notifications to onCharacteristicChanged. The device sends
		// them only after its CCCD is written, so both steps are needed.
		mBluetoothGatt.setCharacteristicNotification(txChar, true);
		BluetoothGattDescriptor descriptor = txChar.getDescriptor(CCCD);
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		// The write completes asynchronously; this method does not wait for it.
		mBluetoothGatt.writeDescriptor(descriptor);
	}

	/**
	 * Sends value as one characteristic write. The logged boolean tells only whether the write was
	 * started, not whether the device received it.
	 */
	public void writeRXCharacteristic(byte[] value) {
		BluetoothGattService rxService = mBluetoothGatt.getService(RX_SERVICE_UUID);
		BluetoothGattCharacteristic rxChar = rxService == null ? null : rxService.getCharacteristic(RX_CHAR_UUID);
		if (rxChar == null) {
			broadcastUpdate(new Intent(DEVICE_DOES_NOT_SUPPORT_UART));
			return;
		}
		rxChar.setValue(value);
		Log.d(TAG, "write RXchar - status=" + mBluetoothGatt.writeCharacteristic(rxChar));
	}
}
