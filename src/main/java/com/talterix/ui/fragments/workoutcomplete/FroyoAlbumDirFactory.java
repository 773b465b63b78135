/*
 * Puts the album inside the shared public Pictures directory of external storage; only the File
 * path is built, nothing is created.
 */
package com.talterix.ui.fragments.workoutcomplete;

import android.os.Environment;

import java.io.File;

public final class FroyoAlbumDirFactory extends AlbumStorageDirFactory {
    @Override
    public File getAlbumStorageDir(String albumName) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
    }
}
