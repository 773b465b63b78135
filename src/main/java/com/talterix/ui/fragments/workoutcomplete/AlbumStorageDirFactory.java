/*
 * Base type for strategies that turn an album name into a storage directory.
 */
package com.talterix.ui.fragments.workoutcomplete;

import java.io.File;

abstract class AlbumStorageDirFactory {
    public abstract File getAlbumStorageDir(String albumName);
}
