package com.talterix;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.obvetor.sync.SyncUtil;
import com.orm.SugarContext;
import com.talterix.ble.BluetoothController;
import com.talterix.ble.common.BikeData;
import com.talterix.ble.common.UserData;
import com.talterix.common.DataController;
import com.talterix.common.UserEnv;
import com.talterix.entity.Account;
import com.talterix.util.TestDevice;
import com.talterix.volley.RequestManager;
import com.talterix.volley.VolleyRequest;

/**
 * The app's Application: starts the database, Volley, the image loader and a logged-in member's
 * history sync, gives the app-wide context, tells whether a screen of the app is in front, and
 * holds the bike the rider picked (a Bluetooth device, or a TestDevice when bikes are simulated).
 * It trades the member's settings with the bike.
 */
public class FlashApp extends Application implements Application.ActivityLifecycleCallbacks,
		BluetoothController.IUserDataHandler {

	/**
	 * PACKAGE_NAME is null until onCreate runs.
	 */
	public static String PACKAGE_NAME;
	/** True while an activity of the app is resumed. */
	public static boolean sIsRunning;
	private static Context sContext;

	private BluetoothDevice mDevice;
	private TestDevice mTestDevice;

	@Override
	public void onCreate() {
		super.onCreate();
		// The app context is set first, so getContext works for everything set up below.
		sContext = getApplicationContext();
		PACKAGE_NAME = getPackageName();
		SugarContext.init(this);
		// RequestManager is initialized before requestSync below queues requests on it.
		RequestManager.initializeWith(this);
		VolleyRequest.init(this);
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(options).build());
		registerActivityLifecycleCallbacks(this);
		// After this, the controller asks this object for the member's settings and hands back the
		// ones changed on the bike.
		BluetoothController.getInstance().setUserDataHandler(this);
		// A member still logged in from before: their sync process goes on without a new log-in.
		if (!TextUtils.isEmpty(UserEnv.getMemberHash(this))) {
			SyncUtil.requestSync(this);
		}
	}

	public static Context getContext() {
		return sContext;
	}

	public BluetoothDevice getDevice() {
		return mDevice;
	}

	/** Connects the bike picked in the device list through the UartService BluetoothController has bound. */
	public void connectToDevice(BluetoothDevice device) {
		mDevice = device;
		// The service must already be bound. The device is kept before the connect call.
		BluetoothController.getInstance().getService().connect(device.getAddress());
	}

	public void disconnectFromDevice() {
		BluetoothController.getInstance().getService().disconnect();
		// The device is cleared only after the disconnect call.
		mDevice = null;
	}

	/** The logged-in member's settings, which the bike asks for; the session's user data takes them too. */
	@Override
	public UserData copyLatestUserDataFromApp() {
		// Both directions use the account found by the logged-in email.
		Account account = DataController.getInstance().getAccountByEmail(UserEnv.getUserEmail(this));
		UserData userData = BikeData.getInstance().getUserData();
		userData.setAge(account.getAgeOrDefault());
		userData.setWeight(account.getKilogramsAsIntOrDefault());
		userData.setFtpIndex(account.getFtwIntOrDefault());
		userData.setHrMax(account.getHeartRateMaxAsIntOrDefault());
		userData.setGender(account.getIsMale() ? UserData.Gender.MALE : UserData.Gender.FEMALE);
		// The stored level is used as an index into UserFitnessLevel, so it must be 0 to 4.
		userData.setUserFitnessLevel(UserData.UserFitnessLevel.values()[account.getFitnessLevelInt()]);
		userData.setColorMode(account.getColorMode() ? UserData.ColorMode.ON : UserData.ColorMode.OFF);
		return userData;
	}

	/** Settings the rider changed on the bike go to the member's account. */
	@Override
	public void copyUserDataIntoApp(UserData userData) {
		Account account = DataController.getInstance().getAccountByEmail(UserEnv.getUserEmail(this));
		// Age, heart-rate belt state and training mode are not written back.
		account.setKilograms(userData.getWeight());
		account.setFtwInt(userData.getFtpIndex());
		account.setRateMaxInt(userData.getHrMax());
		account.setIsMale(userData.getGender() == UserData.Gender.MALE);
		// The ordinal is stored here, and copyLatestUserDataFromApp reads it back as an index.
		account.setFitnessLevelInt(userData.getUserFitnessLevel().ordinal());
		account.setColorMode(userData.getColorMode() == UserData.ColorMode.ON);
		DataController.getInstance().saveAccount(account);
	}

	public TestDevice getTestDevice() {
		return mTestDevice;
	}

	public void setTestDevice(TestDevice testDevice) {
		mTestDevice = testDevice;
	}

	@Override
	public void onActivityResumed(Activity activity) {
		sIsRunning = true;
	}

	@Override
	public void onActivityPaused(Activity activity) {
		// Between two screens, the first one's pause comes before the next one's resume, so the
		// flag ends up true.
		sIsRunning = false;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
