/*
 * Starts the registration service with add_device_token and the current member hash each time the
 * instance ID token is refreshed, so the new token is fetched, stored and sent to the server.
 */
package com.talterix.gcm;

import android.content.Intent;

import com.talterix.common.UserEnv;
import com.google.android.gms.iid.InstanceIDListenerService;

public class TalterixInstanceIDListenerService extends InstanceIDListenerService{
	@Override
	public void onTokenRefresh() {
        Intent intent = new Intent(this, RegistrationIntentService.class);
        intent.putExtra("ACTION_REGISTER", "add_device_token");
        intent.putExtra("member_hash", UserEnv.getMemberHash(this));
        startService(intent);
	}
}
