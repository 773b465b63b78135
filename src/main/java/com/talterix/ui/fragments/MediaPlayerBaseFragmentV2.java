/*
 * Gates work on READ_EXTERNAL_STORAGE: a caller hands in a success runnable and an optional
 * failure runnable, which wait in fields until the permission answer is known. If the permission
 * is already held, or the OS is older than Android 6.0, the success runnable runs at once;
 * otherwise a runtime request is made and onRequestPermissionsResult runs one of them. On denial a
 * snackbar offers a shortcut to the app's settings page. Both runnables are cleared after each
 * outcome, so each runs at most once per call.
 */
package com.talterix.ui.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.talterix.R;

public class MediaPlayerBaseFragmentV2 extends BaseFragmentV2 {

    // A fragment's request code may use the lower 8 bits only.
    private static final int READ_MUSIC_REQUEST_CODE = 47;

    /**
     * Pending callbacks for one permission round; a second call before the answer arrives replaces
     * both.
     */
    private Runnable runnableToBeExcutedIfSuccess;
    private Runnable runnableToBeExcutedIfFailed;

    public void executeWithPermissionToReadExternalStorage(Runnable runnable){
        executeWithPermissionToReadExternalStorage(runnable, null);
    }

    /**
     * runnableIfFailure may be null, in which case a denial runs nothing.
     */
    public void executeWithPermissionToReadExternalStorage(Runnable runnable, Runnable runnableIfFailure){

        this.runnableToBeExcutedIfSuccess = runnable;
        this.runnableToBeExcutedIfFailed = runnableIfFailure;

        if(hasRightToReadExternalStorage()) {
            executeRunnable(true);
        } else {
            askForPermissionToReadExternalStorage();
        }
    }

    /**
     * Runs at most the one runnable matching the outcome, then clears both so a later answer
     * cannot run them again.
     */
    private void executeRunnable(boolean success){

        if(success && runnableToBeExcutedIfSuccess != null) {
            runnableToBeExcutedIfSuccess.run();
        }

        if(!success && runnableToBeExcutedIfFailed != null) {
            runnableToBeExcutedIfFailed.run();
        }

        runnableToBeExcutedIfSuccess = null;
        runnableToBeExcutedIfFailed = null;

    }

    /**
     * Can also be called on its own; with no runnables stored, a grant then runs nothing.
     */
    public void askForPermissionToReadExternalStorage(){

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            executeRunnable(true);
        } else {

            if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE }, READ_MUSIC_REQUEST_CODE);
            } else {
                executeRunnable(true);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode == READ_MUSIC_REQUEST_CODE){

            // An empty grantResults, as when the request is cancelled, is treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                executeRunnable(true);
            } else {

                // getView() is null if the view has already been destroyed when the result
                // arrives; then no snackbar is shown.
                if (getView() != null) {
                    Snackbar snackbar = Snackbar.make(getView(), R.string.need_access_to_the_external_storage_to_load_music, Snackbar.LENGTH_LONG);
                    snackbar.setAction(R.string.application_settings, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showApplicationSettings();
                        }
                    });
                    snackbar.show();
                }

                // The failure runnable runs whether or not the snackbar could be shown.
                executeRunnable(false);
            }
        }
    }

    public boolean hasRightToReadExternalStorage() {

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    public int checkSelfPermission(String permissionToCheck){
        return ContextCompat.checkSelfPermission(getContext(), permissionToCheck);
    }

    /**
     * Opens the system's details page for this app's package; it does nothing when the fragment
     * has no activity.
     */
    public void showApplicationSettings() {

        if(getActivity() == null) {
            return;
        }

        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);

        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(uri);
        startActivity(intent);

    }

}
