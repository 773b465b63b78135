package com.sysabex.sdk.tools;

/**
 * The SDK's logcat output, which can be switched off as a whole.
 */
public class Log {
	/**
	 * Logging is on by default, and one switch covers every tag.
	 */
	private static boolean sEnabled = true;

	public static void setEnable(boolean enable) {
		sEnabled = enable;
	}

	public static void i(String tag, String msg) {
		if (sEnabled) {
			android.util.Log.i(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		if (sEnabled) {
			android.util.Log.w(tag, msg);
		}
	}
}
