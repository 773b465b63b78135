/*
 * Creates image files for sharing or saving, writes a bitmap into a file as PNG, and turns a file
 * into a content URI through FileProvider so other apps can read it. A sharing flow calls
 * createSharingFile, then writeBitmap, then getURIForExternalUse.
 */
package com.talterix.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Helper to provide a file that can be used with the media sharing services.
 * Files are created in internal storage and given a public access
 * through the Support Library FileProvider class.
 */
public class SharingHelper {
    /**
     * Must match the authority of the FileProvider declared in the app manifest, or getUriForFile
     * throws.
     */
    static final private String FILE_PROVIDER_AUTHORITY =
            "com.bitygym.icgtraining.fileprovider";
    static final private String SHARED_FOLDER = "shared";

    @NonNull
    public static Uri getURIForExternalUse(Context context, File file) {
        // The file must sit under a path that provider is set up to share, such as the shared
        // folder used by createSharingFile.
        return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
    }


    /**
     * Create a temporary file to hold data shared with other app.
     */
    @NonNull
    public static File createSharingFile(Context context)
            throws IOException {
        File imageDir = new File(context.getFilesDir(), SHARED_FOLDER);
        // If mkdirs fails, createTempFile below throws IOException.
        if (!imageDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            imageDir.mkdirs();
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String name = "IMG_" + timeStamp;
        // createTempFile adds random characters between prefix and suffix, so two calls in the
        // same second still get different files.
        return File.createTempFile(name, ".png",
                imageDir);
    }

    public static File createExternalPhotoFile(Context context, String folder)
            throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String name = "IMG_" + timeStamp + "_";

        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folder + File.separator);
        // Returns null rather than throwing when the folder is missing and cannot be created, so
        // callers must check the result.
        if (!storageDir.exists() && !storageDir.mkdirs()) {
            return null;
        }

        return File.createTempFile(
                name,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
    }

    /**
     * A target that cannot be opened is only printed, and the stream is closed in finally in every
     * case.
     */
    public static void writeBitmap(File out, Bitmap bitmap) {
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(out);
            bitmap.compress(Bitmap.CompressFormat.PNG, 10, outputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            close(outputStream);
        }
    }

    public static void close(Closeable closeable) {
        // Null is accepted so a stream that failed to open can be passed; errors from close are
        // ignored.
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException e) {
            // No op.
        }
    }
}
