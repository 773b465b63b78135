package com.talterix.volley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;
import com.talterix.AppStart;
import com.talterix.volley.request.GetMemberRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A request sent as the app sends it, through RequestManager's background queue, when the web API can't be reached:
 * the server stand-in is not up here, so api.example (the hosts file's 127.0.0.1) refuses the connection.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestInterfaceTest {

    @Test
    public void callbackGetsNetworkErrorOnMainThread() throws Exception {
        // One-element arrays, because the anonymous callback can only capture effectively final
        // locals but must hand values back.
        final VolleyError[] error = new VolleyError[1];
        final boolean[] onMainThread = new boolean[1];
        RequestManager.queue().useBackgroundQueue().addRequest(new GetMemberRequest(RuntimeEnvironment.getApplication(), "hash1"),
                new RequestCallback<String, Void>() {
                    @Override
                    public void onError(VolleyError result) {
                        // The thread is recorded inside the callback, because after the wait the
                        // test runs on its own thread.
                        onMainThread[0] = Looper.getMainLooper().isCurrentThread();
                        error[0] = result;
                    }
                }).start();
        AppStart.runUntil(() -> error[0] != null, 10000);

        // Compared by exact class, so a subclass of NoConnectionError fails the check.
        assertEquals(NoConnectionError.class, error[0].getClass());
        assertTrue(onMainThread[0]);
    }
}
