package com.talterix.volley;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's plain Volley queue, made once at start-up, for the requests the screens build
 * themselves.
 */
public class VolleyRequest {

    /**
     * Null until init runs, which must happen before any screen calls getRequestQueue.
     */
    private static RequestQueue sRequestQueue;

    public static void init(Context context) {
        sRequestQueue = Volley.newRequestQueue(context);
    }

    public static RequestQueue getRequestQueue() {
        return sRequestQueue;
    }
}
