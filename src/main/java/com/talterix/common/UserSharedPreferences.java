/*
 * Typed get and set pairs over one private preferences file. Each call fetches that file again,
 * and each set saves with apply. The save finishes asynchronously, but reads in this process see
 * the new value at once.
 */
package com.talterix.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app's settings, all in one preferences file.
 */
public final class UserSharedPreferences {

    /**
     * Changing this name would point every read at a new, empty file.
     */
    private static final String PREFS_NAME = "user_preferences";

    private UserSharedPreferences() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getValue(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static int getValue(Context context, String key, int defValue) {
        // Reading a key that was stored with another type throws ClassCastException.
        return prefs(context).getInt(key, defValue);
    }

    public static boolean getValue(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    /**
     * A null value removes the key, so the next read gives the caller's default.
     */
    public static void setValue(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void setValue(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void setValue(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }
}
