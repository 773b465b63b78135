/*
 * Reads audio data from the device media store through ContentResolver queries and turns the rows
 * into lists: playlists and albums become single-entry maps from id to name, and tracks become
 * Song objects. Each method opens a cursor, walks it row by row, and closes it in a finally block
 * through Utils.close. Exceptions are printed and not rethrown, so a caller gets whatever was
 * collected before the failure. getAllPlayList and getAllAlbums return null when the resolver
 * gives no cursor, while the song list methods return an empty list in that case.
 */
package com.talterix.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Albums;
import android.provider.MediaStore.Audio.Playlists;

import com.talterix.entity.Song;
import com.talterix.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MusicManager {

    /**
     * Gives one single-entry map per playlist row, id to name, in the provider's default order; a
     * partial list can come back if reading fails midway, since the catch only prints the
     * exception.
     */
    public static List<Map<Long, String>> getAllPlayList(Context context) {
        List<Map<Long, String>> playlists = new ArrayList<Map<Long, String>>();
        ContentResolver mr = context.getContentResolver();
        Uri uri = Playlists.EXTERNAL_CONTENT_URI;
        String[] cursor_cols = new String[]{
                Playlists._ID, Playlists.NAME
        };
        Cursor cur = null;
        try {
            cur = mr.query(uri, cursor_cols, null, null, null);
            if (cur == null) {
                return null;
            }
            // moveToFirst returns false on an empty result, so the loop never runs and an empty
            // list is returned.
            boolean more = cur.moveToFirst();
            while (more) {
                Map<Long, String> playlist = new HashMap<>();
                // Column indexes are looked up by name on each row, so the read does not depend on
                // the order of cursor_cols.
                long id = cur.getLong(cur.getColumnIndex(Playlists._ID));
                String title = cur.getString(cur.getColumnIndex(Playlists.NAME));
                playlist.put(id, title);
                playlists.add(playlist);
                more = cur.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Utils.close(cur);
        }
        return playlists;
    }

    /**
     * Same walk as getAllPlayList over the albums table: null for no cursor, otherwise one
     * id-to-album-name map per row, possibly cut short by an exception.
     */
    public static List<Map<Long, String>> getAllAlbums(Context context) {
        List<Map<Long, String>> albumList = new ArrayList<Map<Long, String>>();
        ContentResolver mr = context.getContentResolver();
        Uri albums = Albums.EXTERNAL_CONTENT_URI;
        String[] albumcursor_cols = new String[]{
                Albums._ID,
                Albums.ALBUM
        };
        Cursor cur = null;
        try {
            cur = mr.query(albums, albumcursor_cols, null, null, null);
            if (cur == null) {
                return null;
            }
            boolean more = cur.moveToFirst();
            while (more) {
                Map<Long, String> album = new HashMap<>();
                long id = cur.getLong(cur.getColumnIndex(Albums._ID));
                String title = cur.getString(cur.getColumnIndex(Albums.ALBUM));
                album.put(id, title);
                albumList.add(album);
                more = cur.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Utils.close(cur);
        }
        return albumList;
    }

    /**
     * Returns the tracks whose album column equals the given name exactly, sorted by title; the
     * list is empty when nothing matches, the cursor is null or the query throws.
     */
    public static List<Song> getAllSongFromAlbum(Context context, String album) {
        final String[] cursor_cols = new String[]{
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.MIME_TYPE
        };

        List<Song> musicList = new ArrayList<Song>();
        ContentResolver mr = context.getContentResolver();
        // The album name is bound as a selection argument rather than joined into the where
        // string, so quotes in the name need no escaping.
        String[] whereVal = {album};
        String where = Albums.ALBUM + "=?";
        String sortOrder = "title";
        Cursor cur = null;

        try {
            cur = mr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor_cols, where, whereVal, sortOrder);

            // The null check and moveToFirst together guard the do-while, which reads the current
            // row before advancing.
            if (cur != null && cur.moveToFirst()) {
                do {
                    Song song = new Song();
                    long id = cur.getLong(cur.getColumnIndex(MediaStore.Audio.Media._ID));
                    String name = cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
                    String artist = cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    String path = cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.DATA));

                    song.setId(id);
                    // The Song title is filled from DISPLAY_NAME, the file name, not from the
                    // TITLE column that is also queried.
                    song.setTitle(name);
                    song.setArtist(artist);
                    song.setPath(path);

                    musicList.add(song);
                } while (cur.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Utils.close(cur);
        }
        return musicList;
    }

    /**
     * Reads the members of one playlist through the members URI built from its id, in the
     * provider's default order, and maps each row to a Song the same way getAllSongFromAlbum does.
     */
    public static List<Song> getAllSongFromPlaylist(Context context, long playlistId) {
        final String[] cursor_cols = new String[]{
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.MIME_TYPE
        };

        List<Song> musicList = new ArrayList<Song>();
        ContentResolver mr = context.getContentResolver();
        Cursor cur = null;

        // "external" selects the external volume, matching the EXTERNAL_CONTENT_URI used by the
        // other queries.
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        try {
            cur = mr.query(uri, cursor_cols, null, null, null);

            if (cur != null && cur.moveToFirst()) {
                do {
                    Song song = new Song();
                    long id = cur.getLong(cur.getColumnIndex(MediaStore.Audio.Media._ID));
                    String name = cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
                    String artist = cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    String path = cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.DATA));

                    song.setId(id);
                    song.setTitle(name);
                    song.setArtist(artist);
                    song.setPath(path);

                    musicList.add(song);
                } while (cur.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Utils.close(cur);
        }
        return musicList;
    }

    /**
     * Looks a track up by file name only: the directory part of path is dropped, so the first row
     * with that display name is returned whatever folder it is in; null when nothing matches or
     * the query fails.
     */
    public static Song getSongFromPath(Context context, final String path) {
        Cursor cur = null;
        String[] cursor_cols = new String[]{
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.MIME_TYPE
        };

        // No file is opened here; File only splits off the last path segment, so
        // "/music/a/track.mp3" gives "track.mp3".
        File f = new File(path);

        String where = MediaStore.Audio.Media.DISPLAY_NAME + "=?";
        String[] whereVal = {f.getName()};

        ContentResolver mr = context.getContentResolver();
        try {
            cur = mr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    cursor_cols, where, whereVal, null);

            if (cur != null && cur.moveToFirst()) {
                long id = cur.getLong(cur.getColumnIndex(MediaStore.Audio.Media._ID));
                String name = cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
                String artist = cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                String songPath = cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.DATA));
                // The media store keeps durations in milliseconds; integer division turns 215400
                // into 215 seconds and drops the remainder.
                int duration = cur.getInt(cur.getColumnIndex(MediaStore.Audio.Media.DURATION)) / 1000;

                Song song = new Song();
                song.setId(id);
                song.setTitle(name);
                song.setArtist(artist);
                song.setPath(songPath);
                song.setDuration(duration);
                return song;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Utils.close(cur);
        }
        // Reached when the cursor is null or empty, or when an exception was caught.
        return null;
    }
}
