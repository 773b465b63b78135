/*
 * Stateless static helpers shared by the screens. They cover null-safe text, connectivity and
 * e-mail checks, alert dialogs that run the caller's listeners, keyboard and row highlighting,
 * time and date formatting, media path and enum lookups, and lap-list conversion. The list
 * converters pair up: joinList writes items separated by LIST_SEPARATOR and splitList reads them
 * back. A list therefore round-trips whenever no item's text contains a comma.
 */
package com.talterix.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.talterix.R;
import com.talterix.entity.WorkoutHistory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Static helpers shared by the screens: dialogs, toasts, connectivity, text and list conversions.
 */
public final class CommonUtils {

    /**
     * Shared by joinList and splitList; split reads it as a regex, and a comma has no special
     * meaning there.
     */
    private static final String LIST_SEPARATOR = ",";

    /**
     * No instances; every member is static.
     */
    private CommonUtils() {
    }

    public static String nulltoEmptyString(String value) {
        return value == null ? "" : value;
    }

    public static int numberOfLineString(String content) {
        // A "\r\n" pair counts as one break. Because split drops trailing empty strings, trailing
        // newlines add nothing, and "" gives 1; for example "a\n\nb" gives 3.
        return content.split("\r\n|\r|\n").length;
    }

    /**
     * Gives "" for null, since a request's form values may not be null.
     */
    public static String toString(Object value) {
        return value == null ? "" : value.toString();
    }

    public static boolean hasConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when no network is active, which counts as no connection.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isMailValid(String email) {
        // Uses the platform's built-in e-mail pattern; matches requires the whole string to fit,
        // so surrounding spaces fail.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Google Play services is there when its package is installed.
     */
    public static boolean hasGooglePlayService(Activity activity) {
        try {
            // Only checks that the package is installed, not its version or whether it is enabled.
            activity.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void showLoading(Context context, Dialog dialog) {
        dialog.show();
    }

    public static void dismissLoading(Dialog dialog) {
        dialog.dismiss();
    }

    public static void showMessage(Activity activity, String title, String message) {
        showMessage(activity, title, message, false);
    }

    /**
     * With goBack, OK also leaves the screen, as after a successful sign-up.
     */
    public static void showMessage(final Activity activity, String title, String message, final boolean goBack) {
        // OK closes the dialog in either case; the back action runs only when goBack is true.
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (goBack) {
                            activity.onBackPressed();
                        }
                    }
                }).show();
    }

    public static void toastMessage(Context context, int resId, int duration) {
        Toast.makeText(context, resId, duration).show();
    }

    /**
     * OK runs the caller's listener, which opens the log-in screen.
     */
    public static void showAlertLogin(Activity activity, int resId, DialogInterface.OnClickListener onLogin) {
        // Cancel has a null listener, so it only dismisses the dialog.
        new AlertDialog.Builder(activity).setMessage(resId)
                .setPositiveButton(R.string.ok, onLogin)
                .setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Yes runs the caller's listener, which deletes the history.
     */
    public static void showAlertDeleteLog(Activity activity, WorkoutHistory workoutHistory,
                                          DialogInterface.OnClickListener onDelete) {
        new AlertDialog.Builder(activity).setTitle(workoutHistory.getWorkoutHistoryTitle())
                .setMessage(R.string.workout_detail_delete_message)
                .setPositiveButton(R.string.yes, onDelete)
                .setNegativeButton(R.string.no, null).show();
    }

    public static void goToSupportLink(Activity activity, String url) {
        // Opens the URL in whatever app handles ACTION_VIEW for it.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void hideKeyBoard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the decor view's token, so the keyboard hides whichever view has focus.
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    public static void highlightCurrentRow(Context context, View row, int colorRes) {
        // colorRes is a color resource id, not a color value.
        row.setBackgroundColor(context.getResources().getColor(colorRes));
    }

    /**
     * The row may be null: callers pass the last highlighted row, which there may not be.
     */
    public static void unhighlightCurrentRow(Context context, View row) {
        if (row != null) {
            row.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Seconds as h:mm:ss, e.g. 3725 gives "01:02:05".
     */
    public static String getHMS(int seconds) {
        // Hours do not wrap, so 90000 gives "25:00:00".
        return String.format("%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /**
     * Gives null when the text does not match the format.
     */
    public static Date getDateFromString(String date, String format) {
        try {
            // Uses the default locale; parse reads from the start of the text and can succeed
            // without consuming all of it.
            return new SimpleDateFormat(format).parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The file path of a picked media item, or null when the item has none.
     */
    public static String getRealPathFromURI(Context context, Uri uri) {
        String path = null;
        // Asks for the DATA column only; just the first row's value is read.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Audio.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            // The cursor is closed whether or not a row was found.
            cursor.close();
        }
        return path;
    }

    /**
     * The constant named by value, or null when there is none.
     */
    public static <T extends Enum<T>> T getValueInEnum(String value, Class<T> enumType) {
        try {
            // The lookup is case-sensitive on the constant's name; a null value throws
            // NullPointerException, which the catch turns into null.
            return Enum.valueOf(enumType, value);
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }

    // Lap lists are stored as comma-separated text, e.g. "1.5,2.0".

    public static String convertFloatListToString(ArrayList<Float> list) {
        return joinList(list);
    }

    public static String convertIntegerListToString(ArrayList<Integer> list) {
        return joinList(list);
    }

    /**
     * For example [1.5, 2.0] gives "1.5,2.0" and an empty list gives "". A null item is written as
     * "null" and would not parse back.
     */
    private static String joinList(ArrayList<?> list) {
        StringBuilder sb = new StringBuilder();
        for (Object item : list) {
            if (sb.length() > 0) {
                sb.append(LIST_SEPARATOR);
            }
            sb.append(item);
        }
        return sb.toString();
    }

    public static ArrayList<Float> convertStringToFloatList(String text) {
        ArrayList<Float> list = new ArrayList<Float>();
        for (String item : splitList(text)) {
            // A malformed item throws NumberFormatException, which is not caught here.
            list.add(Float.valueOf(item));
        }
        return list;
    }

    public static ArrayList<Integer> convertStringToIntegerList(String text) {
        ArrayList<Integer> list = new ArrayList<Integer>();
        for (String item : splitList(text)) {
            // Integer.valueOf does not trim, so an item such as " 3" throws NumberFormatException.
            list.add(Integer.valueOf(item));
        }
        return list;
    }

    /**
     * No laps stored (null or "") gives no items.
     */
    private static String[] splitList(String text) {
        // Without this check, "".split would give one empty item, and parsing it would throw.
        return TextUtils.isEmpty(text) ? new String[0] : text.split(LIST_SEPARATOR);
    }
}
