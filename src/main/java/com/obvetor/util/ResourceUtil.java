package com.obvetor.util;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Shared resources of the drawing helpers and the bike name shown to the rider.
 */
public class ResourceUtil {

    private static Typeface sConnectTypeFace;

    /** The font of the connect ring's numbers, loaded once from the app's assets. */
    public static Typeface getConnectTypeFace(Context context) {
        // The font is loaded on the first call. Later calls return the same Typeface, whichever
        // context they pass.
        if (sConnectTypeFace == null) {
            sConnectTypeFace = Typeface.createFromAsset(context.getAssets(), "fonts/futura-condensed-extrabold.ttf");
        }
        return sConnectTypeFace;
    }

    /** The advertised device name without the word "rower", e.g. "ICG Rower 12" becomes "ICG 12". */
    public static String maskOutRowerName(String name) {
        // The match ignores case, also catches the word inside longer words, and takes the spaces
        // before it. trim then clears the ends.
        return name.replaceAll("(?i)\\s*rower", "").trim();
    }
}
