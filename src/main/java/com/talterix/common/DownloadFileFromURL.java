package com.talterix.common;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Log;

import com.talterix.FlashApp;
import com.talterix.entity.MusicEmbeddedEntity;
import com.talterix.entity.MusicItem;
import com.talterix.entity.SectionEntity;
import com.talterix.entity.WorkOutEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads a workout's music zip and unpacks it into filesDir/music/<workoutId>/. The zip holds one
 * file per embedded track, named by the track's id (the CSV's New Song Id) plus any extension, e.g.
 * "song_1.mp3"; each section's embedded music then gets that file's path and duration, and a workout
 * without a music row gets the embedded-music one (type 1). Progress (0..1) follows the bytes
 * downloaded. A failed download is reported as a cancel, so the workout can be downloaded again.
 */
public class DownloadFileFromURL extends AsyncTask<String, Float, Boolean> {
    private static final String TAG = "DownloadFileFromURL";

    private final WorkOutDownloader.WorkOutThreadWorker mWorker;
    private final WorkOutDownloader.WorkOutDownloadListener mListener;
    private final WorkOutEntity mEntity;
    private final boolean mKeepZip;

    /**
     * keepZip: keep the downloaded zip beside the unpacked files instead of deleting it.
     */
    public DownloadFileFromURL(WorkOutDownloader.WorkOutThreadWorker worker,
                               WorkOutDownloader.WorkOutDownloadListener listener,
                               WorkOutEntity entity, boolean keepZip) {
        mWorker = worker;
        mListener = listener;
        mEntity = entity;
        mKeepZip = keepZip;
    }

    /**
     * Stops the download; the listener then gets onCancelWorkOutDownload.
     */
    public void cancel() {
        cancel(true);
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        // Each workout has its own folder, so files of different workouts never collide; the zip
        // lies beside it in music/.
        File dir = new File(FlashApp.getContext().getFilesDir(), "music/" + mEntity.workoutId);
        File zip = new File(dir.getParentFile(), mEntity.workoutId + ".zip");
        try {
            // Also creates music/, which the zip needs. If it fails, the IOException from the
            // first file write reports it.
            dir.mkdirs();
            if (!download(urls[0], zip)) {
                // A cancelled download returns false, and onCancelled runs instead of
                // onPostExecute.
                return false;
            }
            Map<String, File> files = unzip(zip, dir);
            for (SectionEntity section : DataController.getInstance().getSectionList(mEntity.workoutId)) {
                MusicEmbeddedEntity music = section.musicEmbedded;
                // Sections without embedded music, or whose id has no file in the zip, stay
                // unchanged.
                File file = music == null ? null : files.get(music.id);
                if (file != null) {
                    music.localPath = file.getAbsolutePath();
                    // Keeps the stored duration when the file's length cannot be read.
                    music.duration = durationOf(file, music.duration);
                    DataController.getInstance().saveMusicEmbedded(music);
                }
            }
            // Its own music plays until the rider chooses other: saveCustomWorkout's placeholder row.
            if (DataController.getInstance().countWorkoutMusic(mEntity.workoutId) == 0) {
                MusicItem workoutMusic = new MusicItem();
                workoutMusic.setWorkoutId(mEntity.workoutId);
                workoutMusic.setTypeId(1);
                DataController.getInstance().saveWorkoutMusic(workoutMusic);
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "music download failed: " + urls[0], e);
            // Any I/O failure ends as false and is reported as a cancel, including a bad URL or an
            // HTTP error from getInputStream.
            return false;
        } finally {
            if (!mKeepZip) {
                // Runs on success, failure and cancel alike; files already unpacked stay.
                zip.delete();
            }
        }
    }

    /**
     * False when cancelled part way.
     */
    private boolean download(String url, File target) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // This is -1 when the server sends no length; then no progress is published.
            int length = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked once per buffer, so a cancel takes effect within one 8 KB read. The
                    // partial zip goes in doInBackground's finally unless keepZip is set.
                    if (isCancelled()) {
                        return false;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    if (length > 0) {
                        // For example, 4096 of 16384 bytes gives 0.25. The value reaches the
                        // listener on the main thread through onProgressUpdate.
                        publishProgress((float) done / length);
                    }
                }
                return true;
            } finally {
                out.close();
                in.close();
            }
        } finally {
            // Released even when the stream copy throws.
            connection.disconnect();
        }
    }

    /**
     * Unpacks the zip's files (folders inside it are dropped) and maps each file's name without
     * extension to the file.
     */
    private static Map<String, File> unzip(File zip, File dir) throws IOException {
        Map<String, File> files = new HashMap<String, File>();
        ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                // Keeps only the last path segment, which flattens folders. Equal names in
                // different folders overwrite each other, and the later one wins in the map.
                String name = new File(entry.getName()).getName();
                File file = new File(dir, name);
                OutputStream out = new FileOutputStream(file);
                try {
                    int n;
                    // Returns -1 at the end of the current entry, not of the whole zip.
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
                int dot = name.lastIndexOf('.');
                // "song_1.mp3" maps under "song_1" and "a.b.mp3" under "a.b". A leading dot, as in
                // ".mp3", keeps the whole name.
                files.put(dot > 0 ? name.substring(0, dot) : name, file);
            }
        } finally {
            in.close();
        }
        return files;
    }

    /**
     * The track's length in whole seconds, or fallback when the file is no media the device reads.
     */
    private static int durationOf(File file, int fallback) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The metadata is in milliseconds and the integer division truncates: 185900 gives
            // 185.
            return ms == null ? fallback : Integer.parseInt(ms) / 1000;
        } catch (RuntimeException e) {
            return fallback;
        } finally {
            // Frees the retriever's native resources on every path.
            retriever.release();
        }
    }

    @Override
    protected void onProgressUpdate(Float... progress) {
        mListener.onProcessWorkOutDownload(mWorker, mEntity, progress[0]);
    }

    @Override
    protected void onPostExecute(Boolean done) {
        // false covers failure and cancel alike, so the listener cannot tell them apart.
        if (done) {
            mListener.onFinishedWorkOutDownload(mWorker, mEntity);
        } else {
            mListener.onCancelWorkOutDownload(mWorker, mEntity);
        }
    }

    @Override
    protected void onCancelled(Boolean done) {
        mListener.onCancelWorkOutDownload(mWorker, mEntity);
    }
}
