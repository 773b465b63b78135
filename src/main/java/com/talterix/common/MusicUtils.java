/*
 * Formats a duration in seconds as text using a format string chosen from resources, and holds
 * Defs, a set of integer action codes. One shared StringBuilder and Formatter are reused on every
 * formatting call.
 */
package com.talterix.common;

import android.content.Context;

import com.talterix.R;

import java.util.Formatter;
import java.util.Locale;

public class MusicUtils {
    private static final String TAG = "MusicUtils";
    /**
     * The builder and formatter are reused across calls; setLength(0) below clears the previous
     * result before each format.
     */
    private static StringBuilder sFormatBuilder = new StringBuilder();
    private static Formatter sFormatter = new Formatter(sFormatBuilder, Locale.getDefault());
    private static final Object[] sTimeArgs = new Object[5];

    /**
     * Converts a duration in seconds to a formatted time string.
     */
    public static String makeTimeString(Context context, long secs) {
        // Durations under an hour use the short format resource, and an hour or more uses the long
        // one.
        String durationformat = context
                .getString(secs < 3600 ? R.string.durationformatshort
                        : R.string.durationformatlong);

        /*
         * Provide multiple arguments so the format can be changed easily by
         * modifying the xml.
         */
        sFormatBuilder.setLength(0);

        final Object[] timeArgs = sTimeArgs;
        // All five values are supplied so either format can pick what it needs by argument index;
        // for secs 3725 they are 1, 62, 2, 3725 and 5.
        timeArgs[0] = secs / 3600;
        timeArgs[1] = secs / 60;
        timeArgs[2] = (secs / 60) % 60;
        timeArgs[3] = secs;
        timeArgs[4] = secs % 60;

        return sFormatter.format(durationformat, timeArgs).toString();
    }

    /**
     * The codes 0 to 14 are each used once, with QUEUE out of numeric order; CHILD_MENU_BASE has
     * the highest value.
     */
    public interface Defs {
        public final static int OPEN_URL = 0;
        public final static int ADD_TO_PLAYLIST = 1;
        public final static int USE_AS_RINGTONE = 2;
        public final static int PLAYLIST_SELECTED = 3;
        public final static int NEW_PLAYLIST = 4;

        public final static int PLAY_SELECTION = 5;
        public final static int QUEUE = 12;
        public final static int GOTO_START = 6;
        public final static int GOTO_PLAYBACK = 7;
        public final static int PARTY_SHUFFLE = 8;
        public final static int SHUFFLE_ALL = 9;
        public final static int DELETE_ITEM = 10;
        public final static int SCAN_DONE = 11;
        public final static int EFFECTS_PANEL = 13;
        public final static int CHILD_MENU_BASE = 14; // this should be the last item
    }
}
