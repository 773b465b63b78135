package com.talterix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.talterix.common.UserEnv;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

/**
 * Account jobs run as a user runs them, from the home screen's drawer, for tests that need a
 * logged-in member: sign up (the app then logs the member in) or log in an existing one.
 */
public final class Jobs {

	/**
	 * Static helpers only; no instances.
	 */
	private Jobs() {
	}

	/** Opens the drawer with the action bar's menu button, taps row and brings up the screen it starts. */
	public static ActivityController<? extends Activity> fromDrawer(Activity home, int row) throws Exception {
		home.findViewById(R.id.ibMenu).performClick();
		home.findViewById(row).performClick();
		// Read before idling; the tap has already recorded the start. If the row starts nothing,
		// this is null and the build below throws.
		Intent next = shadowOf(home).getNextStartedActivity();
		// The drawer closes 500 ms after the tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// setup() takes the screen through create, start and resume.
		return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
				.setup();
	}

	/** Logs the member in from the drawer; returns once the log-in screen has closed and get_member has given the name. */
	public static void logIn(Activity home, String email, String password) throws Exception {
		ActivityController<? extends Activity> login = fromDrawer(home, R.id.rlLeftMenuLoginMenu);
		type(login.get(), R.id.etEmailLogin, email);
		type(login.get(), R.id.etPasswordLogin, password);
		login.get().findViewById(R.id.btnLogin).performClick();
		// Waits for both: the log-in screen finishing and a non-empty user name from get_member.
		AppStart.runUntil(() -> login.get().isFinishing() && !UserEnv.getUserLogin(home).isEmpty(), 30000);
		// The screen is already finishing, so its controller is taken down here.
		login.pause().stop().destroy();
	}

	/**
	 * Signs a new member up (country Germany) from the drawer's log-in screen; the app logs them in. Returns on the
	 * home screen once get_member has given the name.
	 */
	public static void signUp(Activity home, String name, String email, String password) throws Exception {
		ActivityController<? extends Activity> login = submitSignUp(home, name, email, password);
		// Read from the app's resources, so the check follows the app's wording.
		String created = login.get().getString(R.string.create_member_success);
		AppStart.runUntil(() -> created.equals(message()) && !UserEnv.getUserLogin(home).isEmpty(), 30000);
		// OK leaves the sign-up form; back leaves the log-in screen.
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		login.get().findViewById(R.id.ibBack).performClick();
		login.pause().stop().destroy();
	}

	/** Opens the sign-up form from the drawer's log-in screen, fills it (country Germany) and taps sign up. */
	public static ActivityController<? extends Activity> submitSignUp(Activity home, String name, String email,
			String password) throws Exception {
		ActivityController<? extends Activity> login = fromDrawer(home, R.id.rlLeftMenuLoginMenu);
		Activity screen = login.get();
		// The same button id serves twice: first it opens the form, then, after the idle, it
		// submits.
		screen.findViewById(R.id.btnSignUp).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		type(screen, R.id.etSignUpUserName, name);
		type(screen, R.id.etSignUpEmail, email);
		type(screen, R.id.etSignUpPassword, password);
		type(screen, R.id.etSignUpConfirmPassword, password);
		pickCountry(screen, R.id.txtSignUpCountry, "Germany");
		screen.findViewById(R.id.btnSignUp).performClick();
		return login;
	}

	/** Taps the country field and, in the picker that opens, the country named. */
	public static void pickCountry(Activity screen, int field, String country) {
		screen.findViewById(field).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The country must be in the picker's list, or indexOf gives -1.
		shadowOf(picker).clickOnItem(Arrays.asList(shadowOf(picker).getItems()).indexOf(country));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The message of the alert last shown, or null. */
	public static String message() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// Null also when the last alert has been dismissed.
		return alert == null || !alert.isShowing() ? null : String.valueOf(shadowOf(alert).getMessage());
	}

	public static void type(Activity screen, int field, String text) {
		((TextView) screen.findViewById(field)).setText(text);
	}

	/** A call to the web API stand-in, as another member's app makes it; returns its reply. */
	public static JSONObject api(String endpoint, String... params) throws Exception {
		// The API key always comes first. Names are appended as they are; only values are
		// URL-encoded.
		StringBuilder form = new StringBuilder("api_key=").append(RuntimeEnvironment.getApplication().getString(R.string.api_key_webservice));
		// Params come in name, value pairs. An odd count throws on params[i + 1].
		for (int i = 0; i < params.length; i += 2) {
			form.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		HttpURLConnection call = (HttpURLConnection) new URL(RuntimeEnvironment.getApplication()
				.getString(R.string.url_webservice) + endpoint).openConnection();
		// Writing a body makes this a POST.
		call.setDoOutput(true);
		try (OutputStream out = call.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		// The reply must be a JSON object. An error status makes getInputStream throw.
		return new JSONObject(new String(call.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}
}
