package com.talterix.ble.util;

/**
 * Logging front used by the BLE code and a few screens; it hands everything to android.util.Log.
 */
public class Log {

	/**
	 * Each method forwards tag and message unchanged to the same level of android.util.Log;
	 * nothing is filtered here.
	 */
	public static void v(String tag, String msg) {
		android.util.Log.v(tag, msg);
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		android.util.Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, msg, tr);
	}
}
