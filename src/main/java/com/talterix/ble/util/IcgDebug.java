package com.talterix.ble.util;

/**
 * Debug output of BLE frames as hex bytes.
 */
public class IcgDebug {

	private static final String TAG = "IcgDebug";

	/**
	 * Prints the first length bytes, for a buffer only partly filled; length must not exceed
	 * array.length.
	 */
	public static void showArray(byte[] array, int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(String.format("%02X ", array[i]));
		}
		Log.d(TAG, "[" + length + "] " + sb);
	}
}
