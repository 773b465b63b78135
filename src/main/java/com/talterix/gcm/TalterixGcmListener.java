/*
 * Turns incoming GCM messages into notifications that open a screen when tapped. The JSON in the
 * notification extra picks the kind: action "workout" leads to the workout screens, and any other
 * action leads to the friends or login screen. If the app is not running, the notification opens
 * the splash screen and passes the real target's simple class name along; otherwise it opens the
 * target directly. Each kind has its own notification id, so a new message replaces the earlier
 * one of the same kind.
 */
package com.talterix.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.talterix.FlashApp;
import com.talterix.R;
import com.talterix.common.DataController;
import com.talterix.common.UserEnv;
import com.talterix.entity.ItemGenre;
import com.talterix.ui.FriendsActivity;
import com.talterix.ui.LoginActivity;
import com.talterix.ui.ReceiveWorkoutActivity;
import com.talterix.ui.SplashScreenActivity;
import com.talterix.ui.WorkOutListActivity;
import com.google.android.gms.gcm.GcmListenerService;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TalterixGcmListener extends GcmListenerService {
	public static final int NOTIFICATION_ID_WORKOUT = 100;
	public static final int NOTIFICATION_ID_FIEND = 101;

	@Override
	public void onMessageReceived(final String from, final Bundle data) {
		super.onMessageReceived(from, data);
		if (data == null) {
			return;
		}
		String extra = data.getString("gcm.notification.extra");
		String body = data.getString("gcm.notification.body");
		// Messages with no extra payload, or whose extra has no action key, show nothing.
		if (TextUtils.isEmpty(extra)) {
			return;
		}
		JSONObject object = null;
		try {
			object = new JSONObject(extra);
			if (!object.has("action")) {
				return;
			}
			String action = object.getString("action");
			if (action.equals("workout")) {
				handleAssignWorkout(body);
			} else {
				handleFriendRequest(body);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows nothing when no member is signed in. More than one received workout opens the
	 * received-workout screen, and zero or one opens the workout list; for example, with the app
	 * closed and 3 received workouts, the splash screen gets EXTRA_CLASS_lAUNCH
	 * "ReceiveWorkoutActivity".
	 */
	private void handleAssignWorkout(String message) {
		if (TextUtils.isEmpty(UserEnv.getMemberHash(this))) {
			return;
		}
		List<ItemGenre> listItemGenre = DataController.getInstance().getWorkoutReceived(UserEnv.getUserEmail(FlashApp.getContext()));
		if (FlashApp.sIsRunning) {
			if (listItemGenre.size() > 1) {
				sendNotification(message, ReceiveWorkoutActivity.class, null, NOTIFICATION_ID_WORKOUT);				
			} else {
				sendNotification(message, WorkOutListActivity.class, null, NOTIFICATION_ID_WORKOUT);
			}
		} else {
			if (listItemGenre.size() > 1) {
				sendNotification(message, SplashScreenActivity.class ,ReceiveWorkoutActivity.class, NOTIFICATION_ID_WORKOUT);				
			} else {
				sendNotification(message, SplashScreenActivity.class ,WorkOutListActivity.class, NOTIFICATION_ID_WORKOUT);		
			}
		}
}

	/**
	 * Without a member hash the tap leads to the login screen instead of the friends screen.
	 */
	private void handleFriendRequest(String message) {
		if (TextUtils.isEmpty(UserEnv.getMemberHash(this))) {
			if (FlashApp.sIsRunning) {
				sendNotification(message, LoginActivity.class, null, NOTIFICATION_ID_FIEND);
			} else {
				sendNotification(message, SplashScreenActivity.class, LoginActivity.class, NOTIFICATION_ID_FIEND);
			}
			return;
		}
		if (FlashApp.sIsRunning) {
			sendNotification(message, FriendsActivity.class, null, NOTIFICATION_ID_FIEND);
		} else {
			sendNotification(message, SplashScreenActivity.class, FriendsActivity.class, NOTIFICATION_ID_FIEND);
		}
	}

	/**
	 * Create and show a simple notification containing the received GCM
	 * message.
	 *
	 * @param message
	 *            GCM message received.
	 */
	private void sendNotification(String message, Class<?> cls, Class<?> launchClass, int notificationId) {
		Intent intent = new Intent(this, cls);
		// With NO_HISTORY the opened screen leaves the back stack once the user navigates away
		// from it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.putExtra("is_from_gcm", true);
		if (cls.equals(SplashScreenActivity.class)) {
			intent.putExtra("EXTRA_CLASS_lAUNCH", launchClass.getSimpleName());
		}
		if (cls.equals(WorkOutListActivity.class) || WorkOutListActivity.class.equals(launchClass)) {
			intent.putExtra("genre_type", "received");
			intent.putExtra("friend_name", "");
		}
		// The notification id is the request code, so a workout and a friend message that both
		// open the splash screen keep their own pending intents and extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId,intent, PendingIntent.FLAG_ONE_SHOT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setContentIntent(pendingIntent);
		builder.setSmallIcon(R.drawable.left_menu_avatar);
		builder.setContentTitle(getString(R.string.app_name));
		builder.setContentText(message);
		builder.setAutoCancel(true);
		builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		// This second PendingIntent uses the same request code and intent and replaces the content
		// intent set above; FLAG_ONE_SHOT lets it be sent only once.
		PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId, intent,PendingIntent.FLAG_ONE_SHOT);
		builder.setContentIntent(contentIntent);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(notificationId, builder.build());
	}
}
