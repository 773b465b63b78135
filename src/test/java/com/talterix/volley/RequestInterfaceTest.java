package com.talterix.volley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.ExecutorDelivery;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NoCache;
import com.talterix.volley.request.GetMemberRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * A project request added through RequestManager, sent by a queue that delivers on a worker thread
 * as the background queue does; the network answers from here.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestInterfaceTest {
    private static final String REPLY = "{\"status\":\"success\"}";

    private final List<String> mSteps = new CopyOnWriteArrayList<>();
    private String mPosted;

    private void send(GetMemberRequest request, final boolean answer, int steps) throws Exception {
        RequestQueue queue = new RequestQueue(new NoCache(), new Network() {
            @Override
            public NetworkResponse performRequest(Request<?> request) throws VolleyError {
                mPosted = request.getUrl() + "?" + new String(request.getBody());
                if (!answer) {
                    throw new NoConnectionError();
                }
                return new NetworkResponse(REPLY.getBytes());
            }
        }, 1, new ExecutorDelivery(Executors.newSingleThreadExecutor()));
        queue.start();
        queue.add(request.create());
        for (int i = 0; i < 500 && mSteps.size() < steps; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        queue.stop();
    }

    private String thread() {
        return Looper.getMainLooper().isCurrentThread() ? "main" : "worker";
    }

    @Test
    public void listenerGetsTheReplyInsteadOfCallback() throws Exception {
        GetMemberRequest request = new GetMemberRequest(RuntimeEnvironment.getApplication(), "hash1");
        RequestManager.queue().useBackgroundQueue().addRequest(request, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                mSteps.add("listener " + response);
            }
        }, null);
        send(request, true, 1);

        assertEquals(Arrays.asList("listener " + REPLY), mSteps);
        assertTrue(mPosted, mPosted.startsWith("https://api.example/get_member?"));
        assertTrue(mPosted, mPosted.contains("member_hash=hash1&"));
        assertTrue(mPosted, mPosted.contains("api_key=talterix-android-key&"));
    }

    @Test
    public void callbackWorksOnWorkerThenPostsToMainThread() throws Exception {
        GetMemberRequest request = new GetMemberRequest(RuntimeEnvironment.getApplication(), "hash1");
        RequestManager.queue().useBackgroundQueue().addRequest(request, new RequestCallback<String, Void>() {
            @Override
            public Void doInBackground(String data) {
                mSteps.add("doInBackground " + thread() + " " + data);
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                mSteps.add("onPostExecute " + thread());
            }
        });
        send(request, true, 2);

        assertEquals(Arrays.asList("doInBackground worker " + REPLY, "onPostExecute main"), mSteps);
    }

    @Test
    public void callbackGetsNetworkErrorOnMainThread() throws Exception {
        GetMemberRequest request = new GetMemberRequest(RuntimeEnvironment.getApplication(), "hash1");
        RequestManager.queue().useBackgroundQueue().addRequest(request, new RequestCallback<String, Void>() {
            @Override
            public void onError(VolleyError error) {
                mSteps.add("onError " + thread() + " " + error.getClass().getSimpleName());
            }
        });
        send(request, false, 1);

        assertEquals(Arrays.asList("onError main NoConnectionError"), mSteps);
    }
}
