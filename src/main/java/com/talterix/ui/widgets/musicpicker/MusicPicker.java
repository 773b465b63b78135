/*
 * Lists the external audio rows flagged as music, in title-key order, as a two-line list of title
 * and artist. One cursor backs both the list adapter and an alphabet indexer used by fast scroll.
 * A tap returns the row's content URI to the caller with RESULT_OK and closes the screen, and the
 * cursor is released when the activity is destroyed.
 */
package com.talterix.ui.widgets.musicpicker;

import android.app.ListActivity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;

import com.talterix.R;

/**
 * Answers ACTION_PICK on audio: lists the device's songs by title, with fast-scroll letters, and
 * returns the picked song's content URI.
 */
public class MusicPicker extends ListActivity {

    /**
     * _ID is required: CursorAdapter needs an _id column, and the row id passed to onListItemClick
     * comes from it.
     */
    private static final String[] COLUMNS = new String[] { MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        // IS_MUSIC != 0 leaves out ringtones and other non-music audio. Sorting by TITLE_KEY puts
        // the rows in title order.
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, COLUMNS,
                MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE_KEY);
        setListAdapter(new SongAdapter(cursor));
        getListView().setFastScrollEnabled(true);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The id is the row's _ID, so appending it to the external audio URI names that one song.
        setResult(RESULT_OK, new Intent().setData(
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)));
        finish();
    }

    @Override
    protected void onDestroy() {
        ((SongAdapter) getListAdapter()).changeCursor(null);
        super.onDestroy();
    }

    private class SongAdapter extends SimpleCursorAdapter implements SectionIndexer {
        private final MusicAlphabetIndexer mIndexer;

        SongAdapter(Cursor cursor) {
            super(MusicPicker.this, android.R.layout.simple_list_item_2, cursor, new String[] {
                    MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST }, new int[] {
                    android.R.id.text1, android.R.id.text2 }, 0);
            // The indexer walks the same cursor over the TITLE column, so its sections line up
            // with the list rows.
            mIndexer = new MusicAlphabetIndexer(cursor, cursor.getColumnIndex(MediaStore.Audio.Media.TITLE),
                    " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        }

        /**
         * These three SectionIndexer methods only forward to the indexer; the ListView's fast
         * scroller calls them to show letters and jump.
         */
        @Override
        public Object[] getSections() {
            return mIndexer.getSections();
        }

        @Override
        public int getPositionForSection(int section) {
            return mIndexer.getPositionForSection(section);
        }

        @Override
        public int getSectionForPosition(int position) {
            return mIndexer.getSectionForPosition(position);
        }
    }
}
