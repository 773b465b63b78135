/*
 * Stores and reads user settings through UserSharedPreferences, one fixed string key per getter
 * and setter pair. The getters pass "", 0 or false as the default value. setMemberHash also turns
 * background sync on or off through SyncUtil, so storing the hash and changing the sync state
 * happen in the same call.
 */
package com.talterix.common;

import android.content.Context;

import com.obvetor.sync.SyncUtil;

/*************************************************************************
 * Basic settings to use application.
 *************************************************************************/
public final class UserEnv {

    /**
     * A private constructor means no instance is ever created; every member is static.
     */
    private UserEnv() {
    }

    public static String getQuickStartId(Context context) {
        // Stored under "QUICK_START_ID", read with "" as the default.
        return UserSharedPreferences.getValue(context, "QUICK_START_ID", "");
    }

    public static void setQuickStartId(Context context, String quickStartId) {
        UserSharedPreferences.setValue(context, "QUICK_START_ID", quickStartId);
    }


    public static String getUserLogin(Context context) {
        return UserSharedPreferences.getValue(context, "USER_LOGIN", "");
    }

    /**
     * Writes both keys in two separate calls, login first, then email.
     */
    public static void setUserLoginAndEmail(Context context, final String userLogin, final String userEmail) {
        UserSharedPreferences.setValue(context, "USER_LOGIN", userLogin);
        UserSharedPreferences.setValue(context, "USER_EMAIL", userEmail);
    }

    public static String getUserEmail(Context context) {
        return UserSharedPreferences.getValue(context, "USER_EMAIL", "");
    }

    public static int getNotifyCountFriend(Context context) {
        // Read with 0 as the default.
        return UserSharedPreferences.getValue(context, "NOTIFY_COUNT_FRIEND", 0);
    }

    public static void setNotifyCountFriend(Context context, int count) {
        UserSharedPreferences.setValue(context, "NOTIFY_COUNT_FRIEND", count);
    }

    public static String getMemberHash(Context context) {
        return UserSharedPreferences.getValue(context, "MEMBER_HASH", "");
    }

    public static void setMemberHash(Context context, String memberHash) {
        // The hash is saved before sync is started or cancelled; the branch runs on every call, so
        // saving the same non-empty hash again still resets sync state and requests a new sync.
        UserSharedPreferences.setValue(context, "MEMBER_HASH", memberHash);
        //check for sync
        if (memberHash == null || memberHash.isEmpty()) {
            //if user not logged then make sure sync is not activated
            SyncUtil.cancelSync(context);
        } else {
            //start sync process if user is logged
            SyncUtil.resetSyncStateAndRequestSync(context);
        }

    }

    /**
     * Stored under "MUSIC_DATA_PATH", read with "" as the default.
     */
    public static String getSetMusicData(Context context) {
        return UserSharedPreferences.getValue(context, "MUSIC_DATA_PATH", "");
    }

    public static void setSetMusicData(Context context, String setMusicData) {
        UserSharedPreferences.setValue(context, "MUSIC_DATA_PATH", setMusicData);
    }

    public static boolean getInstructorModeData(Context context) {
        // Read with false as the default.
        return UserSharedPreferences.getValue(context, "INSTRUCTOR_MODE", false);
    }

    public static void setInstructorModeData(Context context, boolean enabled) {
        UserSharedPreferences.setValue(context, "INSTRUCTOR_MODE", enabled);
    }

    public static boolean getPtWorkoutData(Context context) {
        return UserSharedPreferences.getValue(context, "PT_WORKOUT", false);
    }

    public static void setPtWorkoutData(Context context, boolean enabled) {
        UserSharedPreferences.setValue(context, "PT_WORKOUT", enabled);
    }

    public static boolean getFirstTimeAccess(Context context) {
        // Read with false as the default, so it stays false until setFirstTimeAccess writes the
        // key.
        return UserSharedPreferences.getValue(context, "FIRST_TIME_ACCESS", false);
    }

    public static void setFirstTimeAccess(Context context, boolean enabled) {
        UserSharedPreferences.setValue(context, "FIRST_TIME_ACCESS", enabled);
    }

    public static boolean getTermsOfService(Context context) {
        // The key is spelled "TERM_OF_SERVICE", unlike the method name; any code reading the raw
        // preference must use that spelling.
        return UserSharedPreferences.getValue(context, "TERM_OF_SERVICE", false);
    }

    public static void setTermsOfService(Context context, boolean enabled) {
        UserSharedPreferences.setValue(context, "TERM_OF_SERVICE", enabled);
    }

    public static boolean getHideDeprecatedPopup(Context context) {
        // Read with false as the default until setHideDeprecatedPopup stores a value.
        return UserSharedPreferences.getValue(context, "HIDE_DEPRECATED_POPUP", false);
    }

    public static void setHideDeprecatedPopup(Context context, boolean enabled) {
        UserSharedPreferences.setValue(context, "HIDE_DEPRECATED_POPUP", enabled);
    }
}
