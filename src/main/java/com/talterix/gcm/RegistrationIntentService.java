/*
 * Gets a GCM instance token and reports it to the server, or reports the stored token for removal,
 * depending on the action extra of each incoming intent. A registration queues the request and
 * then stores the token and a done flag in user preferences. A removal reads that stored token
 * back. Both requests go through the background Volley queue, and their listeners only log or
 * ignore the reply.
 */
package com.talterix.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talterix.common.UserSharedPreferences;
import com.talterix.volley.RequestManager;
import com.talterix.volley.request.SendRegistrationRequest;
import com.talterix.volley.request.SendUnRegistrationRequest;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationIntentService extends IntentService {

	private static final String TAG = "RegIntentService";

	public RegistrationIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			// Make sure only one registration runs at a time.
			synchronized (TAG) {
				String action = intent.getStringExtra("ACTION_REGISTER");
				String member_hash = intent.getStringExtra("member_hash");
				// Any other action, including a missing one, matches neither branch and does
				// nothing.
				if ("add_device_token".equals(action)) {
					InstanceID instanceID = InstanceID.getInstance(this);
					// getToken blocks on the network and may throw IOException; then nothing is
					// sent and the stored values stay as they were.
					String token = instanceID.getToken("YOUR_GCM_SENDER_ID", GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
					sendRegistrationToServer(member_hash, token);
					// These values are written as soon as the request is queued; they do not wait
					// for the server's reply.
					UserSharedPreferences.setValue(this, "EXTRA_REGISTRATION_DONE", true);
					UserSharedPreferences.setValue(this, "EXTRA_DEVICE_TOKEN", token);
					Log.e(TAG, "Register Success");
				} else if ("remove_device_token".equals(action)) {
					// The app version name is the fallback when no token was stored.
					String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
					String token = UserSharedPreferences.getValue(this, "EXTRA_DEVICE_TOKEN", versionName);
					sendUnregistrationToServer(member_hash, token);
				}
			}
		} catch (IOException e) {
			// Failures are only printed; the intent is dropped without a retry.
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void sendRegistrationToServer(String hash, String token) {
		RequestManager.queue()
				.useBackgroundQueue()
				.addRequest(new SendRegistrationRequest(hash, token),
						new RegistrationToSerVerListen(), new RegistrationToSerVerListen()).start();
	}

	private void sendUnregistrationToServer(String hash, String token) {
		RequestManager.queue().useBackgroundQueue()
				.addRequest(new SendUnRegistrationRequest(hash, token),new UnRegistrationToSerVerListen(), new UnRegistrationToSerVerListen())
				.start();
	}

	/**
	 * Handles the server response to the device registration.
	 */
	class RegistrationToSerVerListen implements Response.Listener<String>, Response.ErrorListener {
		@Override
		public void onErrorResponse(VolleyError error) {
		}

		/**
		 * A reply without status_code keeps -1 and counts as unsuccessful: {"status_code":200}
		 * logs success, {"status_code":500} or {} logs the whole body, and text that is not JSON
		 * lands in the catch.
		 */
		@Override
		public void onResponse(String result) {
			try {
				JSONObject object = new JSONObject(result);
				int statusCode = -1;
				if (object.has("status_code")) {
					statusCode = object.getInt("status_code");
				}
				if (statusCode == 200) {
					Log.e(TAG, "Register Success");
				} else {
					Log.e(TAG, "Register unsuccess : " + result);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d(TAG, "Register unsuccess : " + result);
			}
		}
	}

	class UnRegistrationToSerVerListen implements Response.Listener<String>, Response.ErrorListener {
		@Override
		public void onErrorResponse(VolleyError error) {
		}

		@Override
		public void onResponse(String response) {

		}
	}
}
