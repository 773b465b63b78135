/*
 * Singleton that runs the app's Bluetooth LE side. It scans for devices advertising the UART
 * service, binds UartService, and listens to the service's local broadcasts. Incoming byte frames
 * are decoded and dispatched by message ID, either to registered handlers or to outbound replies.
 * Outbound frames built by TxPatterns are split into 20-byte chunks and written through the bound
 * service. mState is changed only by the broadcast receiver and gates every send.
 * initServiceOnActivity must run before anything touches mService, and teardownFromActivity undoes
 * its bind and registration.
 */
package com.talterix.ble;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.talterix.R;
import com.talterix.ble.common.AggregateData;
import com.talterix.ble.common.BikeData;
import com.talterix.ble.common.LiveData;
import com.talterix.ble.common.UserData;
import com.talterix.ble.service.UartService;
import com.talterix.ble.util.AdRecord;
import com.talterix.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@TargetApi(21)
public class BluetoothController {

	private static final String TAG = BluetoothController.class.getSimpleName();

	/**
	 * Created lazily by getInstance and then reused, so the handlers and Bluetooth state below are
	 * shared by every caller.
	 */
	private static BluetoothController _instance;
	
	/**
	 * These handlers stay null until their setters run; the dispatch methods below check for null
	 * and return without forwarding.
	 */
	private IUserDataHandler userDataHandler;
	private IPowerTestDataHandler powerTestDataHandler;
	private IPowerTestStreamDataHandler powerTestStreamDataHandler;
	
	/*
	 * Constructors
	 */
	protected BluetoothController() {
		
	}
	
	/**
	 * After the first call, every call returns the same object; the assignment expression yields
	 * the newly stored instance.
	 */
	public static BluetoothController getInstance() {
		if (_instance == null) {
			return _instance = new BluetoothController();
		} else {
			return _instance;
		}
	}
	
	/**
	 * On API levels below 21, addDevice is posted to the activity's UI thread. On 21 and above it
	 * runs directly on the scan callback thread. The same device can be reported more than once.
	 */
	public interface IScanEventHandler {
		public void addDevice(BluetoothDevice device);
		public void removeAllDevices();
		public void scanFailed(int errorCode);
	}
	
	public interface IUserDataHandler {
		public void copyUserDataIntoApp(UserData userData);
		public UserData copyLatestUserDataFromApp();
	}
	public void setUserDataHandler(IUserDataHandler userDataHandler) {
		this.userDataHandler = userDataHandler;
	}
	
	public interface IPowerTestDataHandler {
		public void sendPowerTestDataFromBikeToApp();
	}
	public void setPowerTestDataHandler(IPowerTestDataHandler powerTestDataHandler) {
		this.powerTestDataHandler = powerTestDataHandler;
	}
	
	public interface IPowerTestStreamDataHandler {
		public void sendPowerTestStreamDataFromBikeToApp();
	}
	public void setPowerTestStreamDataHandler(IPowerTestStreamDataHandler powerTestStreamDataHandler) {
		this.powerTestStreamDataHandler = powerTestStreamDataHandler;
	}

	// The bound UartService (null until bound); FlashApp connects the picked bike through it.
	public UartService getService() {
		return mService;
	}
	
	
	//*****************************//
	//*** USER CONFIGURABLE DATA ***//
	//*****************************//
	public final static int BLE_UART_SERVICE_MAX_DATA_LENGTH=20;
	//****************************************//
	//*** END USER CONFIGURABLE DATA ***//
	//****************************************//



	private final static int UART_PROFILE_READY = 10;
	/**
	 * mState holds one of these; isBluetoothConnected counts READY and CONNECTED as connected.
	 */
	private final static int UART_PROFILE_CONNECTED = 20;
	private final static int UART_PROFILE_DISCONNECTED = 21;		

    /**
     * Request code for the enable-Bluetooth prompt; the result goes to the calling activity, not
     * to this class.
     */
    private static final int REQUEST_ENABLE_BT = 1000;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected, so it is null before binding
	 * completes.
	 */
	private UartService mService=null;
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothLeScanner mLEScanner = null;
	private ScanCallback mScanCallback = null;
	private BluetoothAdapter.LeScanCallback mLeScanCallback = null;
	/**
	 * Starts as disconnected, so sends are refused until a GATT connected broadcast arrives.
	 */
	private int mState = UART_PROFILE_DISCONNECTED;
	/**
	 * Built once, when the LE scanner is first obtained, and reused by later scans.
	 */
	private List<ScanFilter> filters;
	private ScanSettings settings;
	private BroadcastReceiver UARTStatusChangeReceiver = null;
	private ServiceConnection mServiceConnection = null;


	
	/**
	 * stopScan
	 * 
	 * stop scan nearby bluetooth devices
	 */
	public void stopScan(){
		// Each branch stops the callback stored by the most recent initScanWithActivity call for
		// the same API level.
		if(Build.VERSION.SDK_INT < 21) {
			if (mBluetoothAdapter != null)
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
		} else {
			try {
				if (mLEScanner != null) {
					mLEScanner.stopScan(mScanCallback);
				}
			} catch (IllegalStateException e) {
				// On API 21 and above, stopScan throws IllegalStateException while the adapter is
				// off; that case is logged and ignored.
				Log.e(TAG, "Error stopping scan.", e);
			}
		}
	}

	/**
	 * sendIcgLiveStreamDataToSelf
	 * 
	 * Friendly function makes debug simple when not using Bluetooth communication
	 * 
	 * @param liveData
	 */
	public void sendIcgLiveStreamDataToSelf(LiveData liveData) {
		// Create data to send
		final TxPatterns txPatterns 	= new TxPatterns(); 
		// Encodes with TxPatterns and feeds the bytes straight into icg_decode_data, skipping the
		// radio; live stream frames only produce a log line when dispatched.
		final byte 		 byteBuffer[] 	= txPatterns.tx_StreamIcgLiveData(liveData);

		// Have application decode its own data
		icg_decode_data(byteBuffer);
	}

	/**
	 * sendIcgAggregatedStreamDataToSelf
	 * 
	 * Friendly function makes debug simple when not using Bluetooth communication
	 * 
	 * @param aggregateData
	 */
	public void sendIcgAggregatedStreamDataToSelf(AggregateData aggregateData) {
		// Create data to send
		final TxPatterns txPatterns = new TxPatterns(); 
		// Same round trip as the live variant; dispatch of this ID only logs.
		final byte 		 byteBuffer[] 	= txPatterns.tx_StreamIcgAggregatedData(aggregateData);

		// Have application decode its own data
		icg_decode_data(byteBuffer);
	}

	/**
	 * isBluetoothConnected
	 * 
	 * @return true if the UART profile is ready or connected.
	 */
	public boolean isBluetoothConnected() {
		// Defaults to false; the disconnected branch adds nothing, and any other value is logged
		// as unknown.
		boolean connected = false;

		if(mState==this.UART_PROFILE_READY ||
		   mState==this.UART_PROFILE_CONNECTED ) {
			connected = true;

		} else if ( mState == this.UART_PROFILE_DISCONNECTED) {

		} else {
			Log.d("Main", "isBluetoothConnected - Unknown State");
		}
		return connected;
	}

	/**
	 * icg_decode_data
	 * 
	 * All Messages sent via the Bluetooth Stack must get processed by the DataHandler
	 * this function manages bleID to DataDecoder function calls.
	 * @param txValue - the received bytes, decoded by the DataHandler
	 */
	public void icg_decode_data(final byte[] txValue) {

		// handle data
		final DataHandler dataHandler = new DataHandler();

		// call process Decode to determine if it is a valid message
		int state = dataHandler.processDecoding(txValue, txValue.length);
		// A new DataHandler is made for each call, so no decoding state carries over between
		// calls; only result 1 leads to dispatch.
		Log.d("Main - RX State", "Result is: " + state);

		// 1: a complete message was decoded
		if(state == 1) {
			DataDecoder.dataFrame myDataFrame = dataHandler.getDataFrame();

			// The message ID is used as an ordinal index into the BleMsgIDs.cmd constants.
			int bleMessageID = myDataFrame.msg_id;

			final BleMsgIDs.cmd[] messageIds = BleMsgIDs.cmd.values();
			// Rejects IDs outside the ordinal range before indexing. With N constants, an ID of -1
			// or N is logged and dropped instead of throwing ArrayIndexOutOfBoundsException.
			if (bleMessageID < 0 || bleMessageID >= messageIds.length) {
				Log.e("Main icg_decode_data", "Unknown bleID: " + bleMessageID);
				return;
			}

			String messageName = messageIds[bleMessageID].name();

			Log.d("Main - RX State", "bleID: "+ messageName);

			switch(messageIds[bleMessageID]) {
			case BLE_MSG_ID_NULL:

				break;

			case BLE_MSG_ID_GET_ALL_USER_DATA:

				// A GET_ALL_USER_DATA request is answered by encoding the app's user data and
				// writing it out.
				this.sendUserDataFromAppToBike();
				
				break;
				
			case BLE_MSG_ID_SET_ALL_USER_DATA:

				// A SET_ALL_USER_DATA message copies the user data held by BikeData into the app
				// through userDataHandler.
				this.sendUserDataFromBikeToApp();
				
				break;
				
			case BLE_MSG_ID_GET_PHONE_NAME:

				// Replies with this phone's Bluetooth adapter name, and only if a connection is
				// up.
				this.sendPhoneName();
				
				break;

			case BLE_MSG_ID_SEND_ICG_LIVE_STREAM_DATA:
				Log.d("ICG Main","BLE_MSG_ID_SEND_ICG_LIVE_STREAM_DATA update");

				break;

			case BLE_MSG_ID_SEND_ICG_AGGREGATED_STREAM_DATA:
				Log.d("ICG Main","BLE_MSG_ID_SEND_ICG_AGGREGATED_STREAM_DATA update");

				break;
								
			case BLE_MSG_ID_SEND_ICG_POWER_TEST_STREAM_DATA: 
				Log.d("ICG Main","BLE_MSG_ID_SEND_ICG_POWER_TEST_DATA update");

				this.sendPowerTestStreamDataFromBikeToApp();
				
				break;
				
			case BLE_MSG_ID_SET_FTP_TEST_RESULT: 
				Log.d("ICG Main","BLE_MSG_ID_SET_FTP_TEST_RESULT update");

				this.sendPowerTestDataFromBikeToApp();
				
				break;
				
			case BLE_MSG_ID_REQUEST_DISCONNECT:
				// Needs mService bound; disconnects only when the service reports a live
				// connection.
				if (mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
					mService.disconnect();
				}

				break;

			case BLE_MSG_ID_SEND_IC8_PEDALLING_SYMMETRY_DATA:
				Log.d("ICG Main","BLE_MSG_ID_SEND_IC8_PEDALLING_SYMMETRY_DATA update");

				break;

			default:

				break;

			}

			Log.d("Main icg_decode_data", "RX message");
		} else
			Log.d("Main icg_decode_data", "Data was not decoded");
	}

	
	/**
	 * initScanWithActivity
	 * 
	 * Initialize and kick-off a scan of nearby devices
	 * 
	 * @param scanHandler - an interface that will process the device once the callback occurs
	 */
	public void initScanWithActivity(Activity activity, IScanEventHandler scanHandler) {
		// The enable prompt is asynchronous, so scanning is attempted even while Bluetooth is
		// still off.
		initBluetoothDevices(activity);
		// Without an adapter there is nothing to scan with.
		if (mBluetoothAdapter == null) {
			return;
		}

		if (Build.VERSION.SDK_INT < 21) {
			// Each call replaces the stored callback, so stopScan can stop only the latest one.
			mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
				@Override
				public void onLeScan (final BluetoothDevice device, int rssi, byte[] scanRecord) {
					// The parsed advertising records are only logged; the device is reported
					// whatever they contain.
					List<AdRecord> deviceData = AdRecord.parseScanRecord(scanRecord);
					  
					if (deviceData.size() == 0) {
					  Log.e(TAG,"Scan Record Empty");
					} else {
					  Log.e(TAG,"Scan Record: " + TextUtils.join(",",deviceData));
					}
					    
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							scanHandler.addDevice(device);
						}
					});
				}
			};

			mBluetoothAdapter.startLeScan(mLeScanCallback);

		} else {
			// The scanner is fetched once and cached. While Bluetooth is off the lookup can give
			// null, and it is retried on the next call because the field stays null.
			if (mLEScanner == null) {
				mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
				settings = new ScanSettings.Builder()
				.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
				.build();
				filters = new ArrayList<ScanFilter>();
				// Only devices advertising the UART RX service UUID match; the pre-21 path above
				// scans without a filter.
				ScanFilter uartFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(UartService.RX_SERVICE_UUID)).build();
				filters.add(uartFilter);
			}
			// The scanner is null while Bluetooth is off; the user has just been asked to turn it on.
			if (mLEScanner == null) {
				return;
			}

			// A new callback is created each call; unlike the pre-21 path, results reach the
			// handler off the UI thread.
			mScanCallback = new ScanCallback() {
				@Override
				public void onScanResult(int callbackType, ScanResult result) {
					BluetoothDevice device = result.getDevice();

					scanHandler.addDevice(device);
				}

				@Override
				public void onBatchScanResults(List<ScanResult> results) {
					// An empty batch clears the handler's device list; otherwise each result is
					// added.
					Log.e(TAG, "onBatchScanResults size=" + results.size());
					
					if (results.isEmpty()) {
						scanHandler.removeAllDevices();
					} else {
						for (ScanResult sr : results) {
							scanHandler.addDevice(sr.getDevice());
						}
					}
				}

				// Only logs the error code; it is not forwarded to IScanEventHandler.scanFailed.
				@Override
				public void onScanFailed(int errorCode) {
					super.onScanFailed(errorCode);
					Log.e(TAG, "errorCode=" + errorCode);
				}
			};

			mLEScanner.startScan(filters, settings, mScanCallback); // Kicks off the Scan Listener above.
		}
	}

	/**
	 * initBluetoothDevices
	 * 
	 * Gets the Bluetooth adapter, asks the user to enable Bluetooth if it is off and
	 * reports when Bluetooth LE is not supported.
	 * 
	 * @param activity - Activity that initBluetoothDevices is being called from.
	 * 
	 */
	private void initBluetoothDevices(Activity activity) {
		// Re-fetched on every scan start, so a later call picks up an adapter state that has
		// changed.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null){
			Toast.makeText(activity, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
		} else if (!mBluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// Returns immediately; the caller continues without waiting for the user's answer.
			activity.startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		}

		// Checked separately from the adapter, so a device with no adapter shows this toast twice.
		if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(activity, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * teardownFromActivity
	 * 
	 * Unbinds the UART service and unregisters the status receiver
	 */
	public void teardownFromActivity(Activity activity) {
		try {
			// Cleared in finally so a repeated teardown does not try to unbind again;
			// unbindService throws when nothing is bound.
			if (mServiceConnection != null) {
				activity.unbindService(mServiceConnection);
			}
		} catch (Exception ignore) {
			Log.e(TAG, ignore.toString());
		} finally {
			mServiceConnection = null;
		}
		try {
			// The receiver field is not cleared; a later initServiceOnActivity replaces it, and
			// any exception here is logged and ignored.
			LocalBroadcastManager.getInstance(activity).unregisterReceiver(UARTStatusChangeReceiver);
		} catch (Exception ignore) {
			Log.e(TAG, ignore.toString());
		}
	}

	
	/**
	 * Forwards a decoded FTP test result; logs and drops it when no handler is set.
	 */
	public void sendPowerTestDataFromBikeToApp() {
		if (powerTestDataHandler == null) {
			Log.e(TAG, "Cannot send power test data to app no IPowerTestDataHandler is set to accept power test data!");
			return;
		}
		
		powerTestDataHandler.sendPowerTestDataFromBikeToApp();
	}
	
	/**
	 * Unlike the other forwarders, this returns silently when no handler is set.
	 */
	public void sendPowerTestStreamDataFromBikeToApp() {
		if (powerTestStreamDataHandler == null) {
			return;
		}
		
		powerTestStreamDataHandler.sendPowerTestStreamDataFromBikeToApp();
	}
	
	public void sendUserDataFromBikeToApp() {
		if (userDataHandler == null) {
			Log.e(TAG, "Cannot send user data to app no IUserDataHandler is set to accept user data!");
			return;
		}
		
		// Passes BikeData's current user data object to the app handler.
		userDataHandler.copyUserDataIntoApp(BikeData.getInstance().getUserData());
	}

	public void sendUserDataFromAppToBike() {

		if (userDataHandler == null) {
			Log.e(TAG, "Cannot send user data to Bike Computer no IUserDataHandler is set to provide user data!");
			return;
		}
		
		// Checked after the handler check, so a missing handler is reported first even while
		// disconnected.
		if (!isBluetoothConnected()) {
			Log.e(TAG, "Cannot send user data to Bike Computer because none is connected!");
			return;
		}

		final UserData userData = userDataHandler.copyLatestUserDataFromApp();
		
		final TxPatterns txPatterns = new TxPatterns();
		// The encoded frame can exceed 20 bytes, which is why it goes through sendLongBleData.
		byte[] message = txPatterns.tx_SetAllUserData(userData);

		/* ICG send data */		
		sendLongBleData(message);
		Log.i(TAG, "Sent user data to Bike Computer!");
	}
	
	
	
	
	/**
	 * sendPhoneName
	 * 
	 * Get the phone display name and send it to the connected bike computer
	 */
	public void sendPhoneName() {

		// Read before the connection check, so it needs a Bluetooth adapter even when no bike is
		// connected.
		final String phoneName = getPhoneName();
		boolean isConnected = isBluetoothConnected();

		if (isConnected) {
			TxPatterns txPatterns = new TxPatterns();
			byte[] message = txPatterns.tx_SetPhoneName(phoneName);

			/* ICG send data */
			sendLongBleData(message);
			Log.i(TAG, "Send Phone Name to Bike Computer");
		} else {
			Log.e(TAG, "Sorry, no Device connected!");
		}
	}

	/**
	 * getPhoneName
	 * 
	 * Gets this device's name.
	 * 
	 * @return The device name as string.
	 */
	public String getPhoneName() {
		// Assumes the device has an adapter; getDefaultAdapter returns null on devices without
		// Bluetooth.
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return  adapter.getName();
	}

	/**
	 * initServiceOnActivity
	 * 
	 * This is called to initialize the Service interface between each activity.
	 * 
	 * @param activity
	 */
	public void initServiceOnActivity(Activity activity) {
		Intent bindIntent = new Intent(activity, UartService.class);
		
		// Each call replaces mServiceConnection, so teardownFromActivity unbinds only the latest
		// binding.
		mServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder rawBinder) {
				mService = ((UartService.LocalBinder) rawBinder).getService();
				
				// In simulation mode the service is bound but never initialized; the receiver
				// below also skips service calls in that mode.
				if (Utils.shouldSimulateBikes()) {
					return;
				}
				
				Log.d(TAG, "onServiceConnected mService= " + mService);
				if (!mService.initialize()) {
					Log.e(TAG, "Unable to initialize Bluetooth");
				}
			}
	
			@Override
			public void onServiceDisconnected(ComponentName classname) {
				mService = null;
			}
		};
		
		// Binds the UartService to the activity that is being set
		activity.bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

		// Add the UartService actions onto the filter & save the receiver to be managed soon after
		IntentFilter filter = new IntentFilter();
		// These action strings and the EXTRA_DATA key must match what UartService broadcasts.
		filter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED");
		filter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED");
		filter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED");
		filter.addAction("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE");
		filter.addAction("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

		// A new receiver per call, registered with LocalBroadcastManager. The checks below are
		// independent ifs, and each intent matches at most one action.
		UARTStatusChangeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
					int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
					if (state == BluetoothAdapter.STATE_OFF) {
						Toast.makeText(activity, "Before you can pair with bikes you must enable bluetooth on this device.", 
								Toast.LENGTH_LONG).show();
					}
				}

				// *********************//
				//*** CONNECTED ***//
				// *********************//
				if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED")) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.d(TAG, "UART_CONNECT_MSG");
							// mState is written on the UI thread, through runOnUiThread.
							mState = UART_PROFILE_CONNECTED;
						}
					});
				}

				// *************************//
				//*** DISCONNECTED ***//
				// *************************//
				if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED")) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.d(TAG, "UART_DISCONNECT_MSG");
							mState = UART_PROFILE_DISCONNECTED;
							// In simulation mode the GATT client is left open.
							if (mService != null && !Utils.shouldSimulateBikes()) {
								mService.close();
							}
						}
					});
				}

				// *******************************//
				//*** Services Discovered ***//
				// *******************************//
				if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED")) {
					if (mService != null && !Utils.shouldSimulateBikes()) {
						// TX notifications are enabled only once GATT services have been
						// discovered.
						mService.enableTXNotification();
					}
				}
	
				// *********************//
				//*** Data Available ***//
				// *********************//
				if (action.equals("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE")) {
					// The payload is read here, and decoding runs on the UI thread.
					final byte[] txValue = intent.getByteArrayExtra("com.nordicsemi.nrfUART.EXTRA_DATA");
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Any exception from decoding or dispatch is logged, so it cannot
							// escape the posted runnable.
							try {
								String text = new String(txValue, "UTF-8");
								icg_decode_data(txValue);
								
							} catch (Exception ex) {
								Log.e(TAG, ex.toString());
							}
						}
					});
				}

				// ************************************//
				//*** UART does not support stack ***//
				// ************************************//
				if (action.equals("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART")) {
					Log.e(TAG, "Device doesn't support UART. Disconnecting");
					if (mService != null && !Utils.shouldSimulateBikes()) {
						// A device without the UART service is dropped instead of being kept
						// connected.
						mService.disconnect();
					}
				}
			}
		};

		// Must be balanced by teardownFromActivity, which unregisters the receiver.
		LocalBroadcastManager.getInstance(activity).registerReceiver(UARTStatusChangeReceiver, filter);
	}
	
	
	
	/**
	 * sendLongBleData
	 * 
	 * Long data is split into chunks, then it is sent over bluetooth.
	 * 
	 * @param data: Byte array containing the long data.
	 */
	private void sendLongBleData(byte[] data) {
		// count is the number of full 20-byte chunks. For 45 bytes, count is 2: bytes 0–19 and
		// 20–39 go as full chunks, then 40–44 go as a 5-byte write. For 40 bytes the loop ends
		// after two chunks with no empty write. For 15 bytes a single 15-byte write is made, and
		// an empty array writes nothing.
		int count = data.length / BLE_UART_SERVICE_MAX_DATA_LENGTH;
		byte[] datapart = new byte[BLE_UART_SERVICE_MAX_DATA_LENGTH];
		boolean breakfromloop = false;
		int byteindex = 0;

		while (!breakfromloop && byteindex < data.length) {
			Arrays.fill(datapart, (byte) 0);
			if (count != 0) {
				System.arraycopy(data, byteindex, datapart, 0, BLE_UART_SERVICE_MAX_DATA_LENGTH);
				mService.writeRXCharacteristic(datapart);
				// wait(10) releases this object's monitor and pauses about 10 ms between chunk
				// writes; an interruption just ends the pause early.
				synchronized (this) {
					try {
						// Short delay between chunks
						this.wait(10); 
					} catch (InterruptedException e) {
					}
					count--;
					byteindex += BLE_UART_SERVICE_MAX_DATA_LENGTH;
					continue;
				}
			}
			// The last partial chunk is sized exactly to the remaining bytes, not padded to 20.
			datapart = Arrays.copyOfRange(data, byteindex, data.length);
			mService.writeRXCharacteristic(datapart);
			breakfromloop = true;
		}
	}
	
	
}
