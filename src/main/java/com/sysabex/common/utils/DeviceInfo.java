/*
 * Static lookups of the Settings.Secure ANDROID_ID string and of the display metrics from the
 * context's resources.
 */
package com.sysabex.common.utils;

import android.content.Context;
import android.provider.Settings;
import android.util.DisplayMetrics;

/**
 * The device's id and display metrics.
 */
public class DeviceInfo {

	public static String getUdid(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static DisplayMetrics getMetric(Context context) {
		return context.getResources().getDisplayMetrics();
	}
}
