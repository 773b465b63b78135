/*
 * Builds the album path under the dcim folder of external storage, so album "A" maps to the
 * external root + "/dcim/A"; the directory is not created.
 */
package com.talterix.ui.fragments.workoutcomplete;

import android.os.Environment;

import java.io.File;

public final class BaseAlbumDirFactory extends AlbumStorageDirFactory {

    // Standard storage location for digital camera files
    private static final String CAMERA_DIR = "/dcim/";

    @Override
    public File getAlbumStorageDir(String albumName) {
        return new File(Environment.getExternalStorageDirectory()
                + CAMERA_DIR + albumName);
    }

}
