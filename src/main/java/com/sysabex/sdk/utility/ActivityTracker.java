/*
 * Process-wide fan-out point for tracked events: each reader's JSON string is wrapped in a
 * timestamped line and passed to every registered listener. Listeners live in a copy-on-write
 * list, so registering one during a broadcast does not disturb the loop.
 */
package com.sysabex.sdk.utility;

import com.sysabex.common.Device;
import com.sysabex.common.utils.FileUtility;
import com.sysabex.sdk.Sysabex;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityTracker {
    private static List<Logger.OnLogUpdated> sListeners = new CopyOnWriteArrayList<Logger.OnLogUpdated>();


    /**
     * Duplicates are allowed, so a listener added twice receives each line twice.
     */
    public static void setOnLogUpdatedListener(Logger.OnLogUpdated listener) {
        if(sListeners == null) {
            sListeners = new CopyOnWriteArrayList<Logger.OnLogUpdated>();
        }

        sListeners.add(listener);
    }

    private static final String ACTIVITY_LEVEL = "activity";

    private static volatile ActivityTracker _tracker = new ActivityTracker();

    private ActivityTracker() { }

    public static ActivityTracker getInstance() {
        if(_tracker == null) {
            synchronized (Logger.class) {
                if(_tracker == null) {
                    _tracker = new ActivityTracker();
                }
            }
        }

        return _tracker;
    }

    public void track(String action) {

        // Holding the lock for the whole broadcast keeps lines from different threads from
        // reaching listeners interleaved, and it means a slow listener delays other callers.
        synchronized (this) {

            if(Sysabex.isIgnored()) {
                return;
            }

            long time = Device.currentGMTTime() + Sysabex.getTimeOffset();
            // The line is the time, the action and the level "activity", joined by the file
            // separator and ended with a newline.
            String line = time + FileUtility.SEPARATOR + action + FileUtility.SEPARATOR + ACTIVITY_LEVEL + FileUtility.SEPARATOR_NEW_LINE;

            for(Logger.OnLogUpdated listener : sListeners) {
                listener.onNewLogsGot(line);
            }
        }
    }
}
