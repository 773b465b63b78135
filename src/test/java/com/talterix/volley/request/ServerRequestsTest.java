package com.talterix.volley.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.talterix.FlashApp;
import com.talterix.R;
import com.talterix.common.DataController;
import com.talterix.common.WorkoutCSVParser;
import com.talterix.entity.Account;
import com.talterix.volley.RequestInterface;
import com.talterix.volley.RequestManager;
import com.talterix.volley.VolleyRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** The project's requests over HTTPS against the server stand-in (stubs/server) on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ServerRequestsTest {
    private final BlockingQueue<Object> mReplies = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    /** The reply of a request whose listeners add to mReplies; the main looper runs meanwhile. */
    private String reply() throws Exception {
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Object reply = mReplies.poll(10, TimeUnit.MILLISECONDS);
            if (reply != null) {
                assertTrue(String.valueOf(reply), reply instanceof String);
                return (String) reply;
            }
        }
        throw new AssertionError("no reply");
    }

    private String send(RequestInterface<String, ?> request) throws Exception {
        RequestManager.queue().useBackgroundQueue().addRequest(request, mReplies::add, mReplies::add).start();
        return reply();
    }

    private JSONObject login(final String apiKey, final String email, final String password) throws Exception {
        VolleyRequest.getRequestQueue().add(new StringRequest(Request.Method.POST,
                FlashApp.getContext().getString(R.string.url_webservice) + "login", mReplies::add, mReplies::add) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("api_key", apiKey);
                params.put("email", email);
                params.put("password", password);
                return params;
            }
        });
        return new JSONObject(reply());
    }

    @Test
    public void masterJsonAndItsCsvFilesEndAsWorkouts() throws Exception {
        VolleyRequest.getRequestQueue().add(new StringRequest(Request.Method.GET,
                "https://content.example/flash_workouts/master.json", mReplies::add, mReplies::add));
        JSONArray csvPaths = new JSONObject(reply()).getJSONArray("workouts");
        for (int i = 0; i < csvPaths.length(); i++) {
            String csv = send(new GetWorkoutCsvRequest(csvPaths.getString(i)));
            WorkoutCSVParser.parserCSVAndSaveToDatabase(FlashApp.getContext(), null, null, csv, null, i + 1, 0);
        }

        assertEquals(2, DataController.getInstance().getWorkoutList("endurance").size());
        assertEquals(1320, DataController.getInstance().getWorkOut("W201").duration);
        assertTrue(DataController.getInstance().getWorkOut("W301").hasEmbeddedMusic);
        assertEquals(1, DataController.getInstance().getWorkOut("W401").hidden);
    }

    @Test
    public void signedUpMemberLogsInAndReadsBack() throws Exception {
        JSONObject signUp = new JSONObject(send(new SignUpRequest(FlashApp.getContext(), "Ann Rider",
                "ann@rider.example", "10115", "DE", "secret1", "secret1")));
        assertEquals("success", signUp.getString("status"));
        String hash = login(FlashApp.getContext().getString(R.string.api_key_webservice), "ann@rider.example", "secret1")
                .getString("member_hash");

        JSONObject member = new JSONObject(send(new GetMemberRequest(FlashApp.getContext(), hash)));
        Account account = new Account();
        account.setValuesFromApi(member.getJSONObject("member"));
        assertEquals("Ann Rider", account.getName());
        assertEquals("ann@rider.example", account.getEmail());
        assertEquals("DE", account.getCountry());
    }

    @Test
    public void wrongApiKeyIsRefused() throws Exception {
        JSONObject reply = login("not-the-app", "ann@rider.example", "secret1");
        assertEquals("error", reply.getString("status"));
        assertTrue(reply.getJSONObject("errors").has("api_key"));
    }
}
