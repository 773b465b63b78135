/*
 * Pushes unsynced workout histories to the server one request at a time. After a log-in it also
 * pulls the member's server histories into the local store. A static run counter ties each chain
 * of callbacks to the call that started it. Each entry point increments the counter, and each step
 * returns as soon as its captured run differs, so a newer start or cancelSync stops older chains
 * at their next step. The chain goes from sendUnsynced to sendNext once per history, then to an
 * optional requestHistories and a delayed sendUnsynced that repeats the cycle.
 */
package com.obvetor.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.VolleyError;
import com.talterix.common.DataController;
import com.talterix.common.UserEnv;
import com.talterix.entity.WorkoutHistory;
import com.talterix.volley.RequestCallback;
import com.talterix.volley.RequestManager;
import com.talterix.volley.request.GetHistoryRequest;
import com.talterix.volley.request.SaveHistoryRequest;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Syncs the workout histories with the logged-in member's account: at log-in every local history is
 * marked unsynced and sent (save_history) one after another, then the member's histories are fetched
 * (get_history) and those not stored here are added. While the member stays logged in, the unsynced
 * histories are sent again every five minutes; requestSync starts that again when the app starts.
 * cancelSync stops the sync.
 */
public class SyncUtil {

    /**
     * 5 * 60 * 1000 = 300000 ms between passes.
     */
    private static final long SYNC_INTERVAL_MILLIS = 5 * 60 * 1000;
    /**
     * Written by the callers and read from background callbacks. Being volatile makes each new
     * value visible to those other threads.
     */
    private static volatile int sSyncRun;

    public static void resetSyncStateAndRequestSync(Context context) {
        // Incrementing first makes any chain still running from an earlier start stop at its next
        // check.
        int run = ++sSyncRun;
        DataController dataController = DataController.getInstance();
        // Clearing the flag on every local history makes the first pass send all of them to this
        // member's account.
        for (WorkoutHistory history : dataController.getAllWorkoutHistory()) {
            history.setSync(0);
            dataController.update(history);
        }
        // The application context is used because the chain outlives the caller through delayed
        // handler posts.
        sendUnsynced(context.getApplicationContext(), run, true);
    }

    /** Starts the sync process again for the member still logged in when the app starts, without a new log-in. */
    public static void requestSync(Context context) {
        sendUnsynced(context.getApplicationContext(), ++sSyncRun, false);
    }

    public static void cancelSync(Context context) {
        sSyncRun++;
    }

    private static void sendUnsynced(Context context, int run, boolean fetchHistories) {
        if (run != sSyncRun) {
            return;
        }
        DataController dataController = DataController.getInstance();
        List<WorkoutHistory> unsynced = dataController.findAllUnsyncedHistories();
        for (WorkoutHistory history : unsynced) {
            // the server knows a history by its uuid
            if (history.getUuid() == null) {
                // The uuid is stored locally before the send, so the value sent is the same one
                // later matched against fetched histories.
                history.setUuid(UUID.randomUUID().toString().toUpperCase());
                dataController.update(history);
            }
        }
        // One iterator is shared by all the callbacks. Each step takes one history, so saves go
        // strictly one after another.
        sendNext(context, run, unsynced.iterator(), fetchHistories);
    }

    private static void sendNext(final Context context, final int run, final Iterator<WorkoutHistory> histories,
                                 final boolean fetchHistories) {
        if (run != sSyncRun) {
            return;
        }
        if (!histories.hasNext()) {
            // Only the log-in chain passes true. The delayed passes pass false, so the fetch
            // happens once per log-in.
            if (fetchHistories) {
                requestHistories(context, run);
            }
            // While this run is current, the rides saved since are sent after an interval.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendUnsynced(context, run, false);
                }
            }, SYNC_INTERVAL_MILLIS);
            return;
        }
        final WorkoutHistory history = histories.next();
        RequestManager.queue().useBackgroundQueue()
                .addRequest(new SaveHistoryRequest(context, history.getUuid(), UserEnv.getMemberHash(context), history),
                        new RequestCallback<String, Void>() {
                            @Override
                            public Void doInBackground(String response) {
                                try {
                                    // Only a "success" status marks the history synced. Another
                                    // status, malformed JSON, or a run that is no longer current
                                    // leaves it unsynced, so the next pass sends it again.
                                    if (run == sSyncRun && new JSONObject(response).getString("status").equals("success")) {
                                        history.setSync(1);
                                        DataController.getInstance().update(history);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                return null;
                            }

                            @Override
                            public void onPostExecute(Void result) {
                                // The next save starts only after this response has been handled.
                                sendNext(context, run, histories, fetchHistories);
                            }

                            @Override
                            public void onError(VolleyError error) {
                                // A failed request still moves on to the next history. The failed
                                // one stays unsynced and is retried on the next pass.
                                sendNext(context, run, histories, fetchHistories);
                            }
                        })
                .start();
    }

    private static void requestHistories(Context context, final int run) {
        final GetHistoryRequest request = new GetHistoryRequest(context, UserEnv.getMemberHash(context));
        RequestManager.queue().useBackgroundQueue()
                .addRequest(request, new RequestCallback<String, Void>() {
                    @Override
                    public Void doInBackground(String response) {
                        List<WorkoutHistory> histories = request.parse(response);
                        // A null parse result, or a run that was cancelled or replaced meanwhile,
                        // means nothing is stored.
                        if (run != sSyncRun || histories == null) {
                            return null;
                        }
                        // These are the uuids already stored locally. Server histories with one of
                        // these uuids are skipped, so running the fetch again adds no duplicates.
                        Set<String> stored = new HashSet<>();
                        for (WorkoutHistory history : DataController.getInstance().getAllWorkoutHistory()) {
                            stored.add(history.getUuid());
                        }
                        for (WorkoutHistory history : histories) {
                            if (!stored.contains(history.getUuid())) {
                                history.fixBadWorkoutHistoryId();
                                // Stored as synced so that the next pass does not send them back
                                // to the server.
                                history.setSync(1);
                                DataController.getInstance().saveWorkoutHistory(history);
                            }
                        }
                        return null;
                    }
                })
                .start();
    }
}
