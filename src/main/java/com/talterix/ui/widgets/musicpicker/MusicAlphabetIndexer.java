/*
 * Section indexer for fast scrolling that compares strings by their MediaStore audio sort keys
 * instead of by raw text, so the letter sections follow media library ordering.
 */
package com.talterix.ui.widgets.musicpicker;

import android.database.Cursor;
import android.provider.MediaStore;
import android.widget.AlphabetIndexer;

class MusicAlphabetIndexer extends AlphabetIndexer {

    public MusicAlphabetIndexer(Cursor cursor, int sortedColumnIndex, CharSequence alphabet) {
        super(cursor, sortedColumnIndex, alphabet);
    }

    @Override
    protected int compare(String word, String other) {
        final String wordKey = MediaStore.Audio.keyFor(word);
        final String otherKey = MediaStore.Audio.keyFor(other);

        // the word key is checked against the raw letter, not its key
        if (wordKey.startsWith(other)) {
            return 0;
        }
        // Otherwise the two keys are ordered normally, giving the negative, zero or positive
        // result that AlphabetIndexer's binary search expects.
        return wordKey.compareTo(otherKey);
    }
}
