/*
 * Drives the account flows through the app's screens in Robolectric against StubServer: sign-up,
 * log-in, password reset, log-out and editing the account. Each test starts a fresh launch through
 * AppStart.startApp, and After tears that launch down. The server stays up for the whole class
 * through the ClassRule, so members made by one test are still known to it later, and each test
 * uses its own email. The helpers work together: register creates a member on the server without
 * logging in, click idles the main looper so the work a tap posts has run, and the checks read
 * UserEnv, DataController, views and toasts.
 */
package com.talterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.talterix.common.DataController;
import com.talterix.common.UserEnv;
import com.talterix.entity.Account;
import com.talterix.entity.WorkoutHistory;
import com.talterix.ui.AccountActivity;
import com.talterix.ui.LoginActivity;
import com.talterix.ui.MainActivity;
import com.talterix.volley.RequestManager;
import com.talterix.volley.request.GetListFriendRequest;
import com.talterix.volley.request.SignUpRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;


/** The account jobs from the home screen's drawer, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	/**
	 * Controller of the screen the splash hands over to, kept so that After can pause, stop and
	 * destroy it.
	 */
	private ActivityController<? extends Activity> app;
	private Activity home;

	/**
	 * One server serves all tests of the class, so an email registered here stays taken for the
	 * rest of the run.
	 */
	@ClassRule
	public static final ExternalResource SERVER = AppStart.server();

	@Before
	public void startApp() throws Exception {
		// Each test launches again through the splash, which opens the home screen.
		app = AppStart.startApp();
		home = app.get();
	}

	@After
	public void leaveHome() {
		app.pause().stop().destroy();
	}

	/** A member the server knows (through the app's sign-up request), not logged in here. */
	private static void register(String email) throws Exception {
		// A one-slot array lets the lambdas store the reply. It ends up holding either the
		// response or the error, and either one ends the wait below.
		Object[] reply = new Object[1];
		// The request goes on the background queue, so the member exists on the server while
		// UserEnv on the phone is left alone. The name, postcode and password are the values the
		// log-in tests read back later.
		RequestManager.queue().useBackgroundQueue().addRequest(new SignUpRequest(FlashApp.getContext(), "Bea Rider", email,
				"10115", "DE", "secret1", "secret1"), r -> reply[0] = r, e -> reply[0] = e).start();
		// Polls the main looper for at most 10 s. Which of the two replies arrived is not checked.
		AppStart.runUntil(() -> reply[0] != null, 10000);
	}

	private void assertDrawerShows(String login, boolean nameShown) {
		// The first tap opens the drawer and the matching tap at the end closes it, so the screen
		// is left as it was found.
		home.findViewById(R.id.ibMenu).performClick();
		assertEquals(login, ((TextView) home.findViewById(R.id.tvLoginLeftMenu)).getText().toString());
		// Only VISIBLE counts as shown, so GONE and INVISIBLE both count as hidden.
		assertEquals(nameShown, home.findViewById(R.id.rlAccountNameLeftMenu).getVisibility() == View.VISIBLE);
		home.findViewById(R.id.ibMenu).performClick();
	}

	private static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		// Runs the work the tap posted to the main looper, such as toasts or started screens,
		// before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String toast() {
		// String.valueOf turns a missing toast into the text null instead of failing here, so the
		// assertion that follows reports it.
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void signUpLogsInAndTheDrawerShowsTheName() throws Exception {
		Jobs.signUp(home, "Ann Rider", "ann@signup.example", "secret1");

		// The account must be stored on the phone under the email, with DE as its country.
		assertEquals("DE", DataController.getInstance().getAccountByEmail("ann@signup.example").getCountry());
		// Once logged in, the drawer's login row reads Account and the name row is visible.
		assertDrawerShows("Account", true);
		assertEquals("Ann Rider", ((TextView) home.findViewById(R.id.tvAccountNameLeftMenu)).getText().toString());
	}

	@Test
	public void signUpWithATakenEmailShowsTheServersError() throws Exception {
		// Made first so the server already holds this email when the form submits it.
		register("taken@signup.example");
		Jobs.submitSignUp(home, "Ann Rider", "taken@signup.example", "secret1");
		AppStart.runUntil(() -> "The email has already been taken.".equals(Jobs.message()), 10000);
		// The refusal stores nothing, so the member hash stays empty.
		assertEquals("", UserEnv.getMemberHash(home));
	}

	@Test
	public void signUpChecksTheForm() throws Exception {
		// With nobody logged in, the drawer's login row opens the screen that carries the log-in
		// and sign-up forms.
		Activity screen = Jobs.fromDrawer(home, R.id.rlLeftMenuLoginMenu).get();
		click(screen, R.id.btnSignUp);
		click(screen, R.id.btnSignUp);
		assertEquals("please check your name", toast());
		Jobs.type(screen, R.id.etSignUpUserName, "Ann Rider");
		// There is no @ sign, so the email check fails once the name has passed.
		Jobs.type(screen, R.id.etSignUpEmail, "ann.example");
		click(screen, R.id.btnSignUp);
		assertEquals("please check email", toast());
		Jobs.type(screen, R.id.etSignUpEmail, "ann@form.example");
		click(screen, R.id.btnSignUp);
		// The country check comes next, and its message comes from a string resource, unlike the
		// two literal texts above.
		assertEquals(screen.getString(R.string.please_check_your_country), toast());
		Jobs.pickCountry(screen, R.id.txtSignUpCountry, "Germany");
		Jobs.type(screen, R.id.etSignUpPassword, "secret1");
		// The passwords differ (secret1 against secret2), and this is the last check reached
		// before anything would be sent.
		Jobs.type(screen, R.id.etSignUpConfirmPassword, "secret2");
		click(screen, R.id.btnSignUp);
		assertEquals(screen.getString(R.string.your_passwords_dont_match), toast());
	}

	@Test
	public void logInFetchesTheMemberAndTheDrawerShowsTheName() throws Exception {
		// The member exists only on the server, so whatever the log-in stores must come from the
		// server's reply.
		register("bea@login.example");
		Jobs.logIn(home, "bea@login.example", "secret1");

		assertFalse(UserEnv.getMemberHash(home).isEmpty());
		// 10115 is the postcode that register sent, read back from the account stored on the
		// phone.
		assertEquals("10115", DataController.getInstance().getAccountByEmail("bea@login.example").getPostcode());
		assertDrawerShows("Account", true);
		assertEquals("Bea Rider", ((TextView) home.findViewById(R.id.tvAccountNameLeftMenu)).getText().toString());
	}

	@Test
	public void logInTurnedBeforeTheReplyStillLogsTheMemberIn() throws Exception {
		register("bea@turn.example");
		ActivityController<? extends Activity> login = Jobs.fromDrawer(home, R.id.rlLeftMenuLoginMenu);
		Jobs.type(login.get(), R.id.etEmailLogin, "bea@turn.example");
		Jobs.type(login.get(), R.id.etPasswordLogin, "secret1");
		// There is no idle after the tap, so the request is still in flight when the screen is
		// recreated.
		login.get().findViewById(R.id.btnLogin).performClick();
		// The phone is turned: the screen and its log-in form are made again before the server answers.
		login.recreate();
		// Success is read through the home screen's UserEnv, so the reply had to be handled even
		// though the form that sent it was destroyed.
		AppStart.runUntil(() -> "Bea Rider".equals(UserEnv.getUserLogin(home)), 10000);
		assertFalse(UserEnv.getMemberHash(home).isEmpty());
		// The recreated log-in screen has to be torn down here, because After handles only the
		// home screen.
		login.pause().stop().destroy();
	}

	@Test
	public void homeLeftBeforeItsMemberRequestFailsKeepsTheLogin() throws Exception {
		Jobs.signUp(home, "Ann Rider", "ann@offline.example", "secret1");
		// From here on, every request to the server fails.
		StubServer.goOffline();
		try {
			// The home screen, made again, asks for the member; it is left before the failure comes back.
			ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).create().start().resume();
			// This waits in real time, not looper time, so the request can go out and fail on
			// Volley's threads while the screen is still up.
			Thread.sleep(1500);
			again.pause().stop().destroy();
			// The failure is delivered only now, after the screen that asked has been destroyed.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("Ann Rider", UserEnv.getUserLogin(home));
		} finally {
			// Restarted in finally, so the later tests that share the ClassRule server find it up
			// even when the assertion above fails.
			StubServer.start();
		}
	}

	@Test
	public void logInChecksTheFieldsAndShowsTheServersError() throws Exception {
		register("bea@wrong.example");
		Activity screen = Jobs.fromDrawer(home, R.id.rlLeftMenuLoginMenu).get();
		// Each tap fills one more field and expects the next check: empty email, then malformed
		// email, then empty password.
		click(screen, R.id.btnLogin);
		assertEquals(screen.getString(R.string.please_enter_your_email_address), toast());
		Jobs.type(screen, R.id.etEmailLogin, "bea.example");
		click(screen, R.id.btnLogin);
		assertEquals(screen.getString(R.string.please_check_you_have_entered_a_valid_email_address), toast());
		Jobs.type(screen, R.id.etEmailLogin, "bea@wrong.example");
		click(screen, R.id.btnLogin);
		assertEquals(screen.getString(R.string.please_enter_your_password), toast());

		Jobs.type(screen, R.id.etPasswordLogin, "not-hers");
		// Every field passes the app's own checks here, so only the server refuses the wrong
		// password.
		click(screen, R.id.btnLogin);
		AppStart.runUntil(() -> "These credentials do not match our records.".equals(Jobs.message()), 10000);
		assertEquals("", UserEnv.getMemberHash(home));
		// The log-in button is still shown after the refusal, so the member can try again.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btnLogin).getVisibility());
	}

	@Test
	public void resetPasswordChecksTheEmailAndAsksTheServer() throws Exception {
		register("bea@reset.example");
		Activity screen = Jobs.fromDrawer(home, R.id.rlLeftMenuLoginMenu).get();
		// Switches the screen to the reset form.
		click(screen, R.id.btnForgotPassword);
		Jobs.type(screen, R.id.etEmailResetPassword, "bea.example");
		// A malformed email is refused by the app before any request is sent.
		click(screen, R.id.btnResetPassword);
		assertEquals(screen.getString(R.string.please_check_email), toast());
		// This address is well formed but unknown to the server, and the refusal is shown as a
		// string resource message.
		Jobs.type(screen, R.id.etEmailResetPassword, "nobody@reset.example");
		click(screen, R.id.btnResetPassword);
		AppStart.runUntil(() -> screen.getString(R.string.user_does_not_exist_with_that_email).equals(Jobs.message()), 10000);

		Jobs.type(screen, R.id.etEmailResetPassword, "bea@reset.example");
		click(screen, R.id.btnResetPassword);
		AppStart.runUntil(() -> screen.getString(R.string.reset_password_success).equals(Jobs.message()), 10000);
		// The log-in form is back.
		assertTrue(screen.findViewById(R.id.btnLogin).isShown());
	}

	@Test
	public void accountShowsTheMemberAndLogOutOffersLogInAgain() throws Exception {
		Jobs.signUp(home, "Ann Rider", "ann@account.example", "secret1");
		ActivityController<? extends Activity> account = Jobs.fromDrawer(home, R.id.rlLeftMenuLoginMenu);
		// Once logged in, the same drawer row opens the account screen instead of the log-in
		// screen.
		assertTrue(account.get() instanceof AccountActivity);
		ListView rows = (ListView) account.get().findViewById(R.id.listViewAccount);
		// The first two list rows show the name and the email upper-cased.
		assertEquals("ANN RIDER", rows.getAdapter().getItem(0));
		assertEquals("ANN@ACCOUNT.EXAMPLE", rows.getAdapter().getItem(1));

		// A friend and a ride kept here, as the friends fetch and a workout leave them.
		GetListFriendRequest.parseListFriends("{\"status\":\"success\",\"friends\":[{\"id\":\"7\",\"name\":\"Cy\","
				+ "\"email\":\"cy@account.example\",\"country\":\"DE\",\"sent_workouts\":[]}]}");
		WorkoutHistory ride = new WorkoutHistory();
		ride.setWorkoutHistoryId("Ride_2024-05-01 10:00:00");
		DataController.getInstance().saveWorkoutHistory(ride);
		// This checks the setup: there is one friend for log-out to clear.
		assertEquals(1, DataController.getInstance().getListFriends().size());

		click(account.get(), R.id.btnLogout);
		// One tap on log-out closes the account screen and clears friends, rides, the member hash
		// and the login together.
		assertTrue(account.get().isFinishing());
		assertTrue(DataController.getInstance().getListFriends().isEmpty());
		assertTrue(DataController.getInstance().getAllWorkoutHistory().isEmpty());
		assertEquals("", UserEnv.getMemberHash(home));
		assertEquals("", UserEnv.getUserLogin(home));
		// The drawer goes back to Log in, with the name row hidden.
		assertDrawerShows("Log in", false);
		assertTrue(Jobs.fromDrawer(home, R.id.rlLeftMenuLoginMenu).get() instanceof LoginActivity);
	}

	@Test
	public void editAccountIsSavedAndShownAgainAfterAFreshGetMember() throws Exception {
		Jobs.signUp(home, "Ann Rider", "ann@edit.example", "secret1");
		ActivityController<? extends Activity> account = Jobs.fromDrawer(home, R.id.rlLeftMenuLoginMenu);
		Activity screen = account.get();
		// Opens the edit form on the same screen.
		click(screen, R.id.btnEditPersonalDetails);
		Jobs.type(screen, R.id.editTextUserName, "Ann Climber");
		// France is checked later as FR in the store and as FRANCE on screen.
		Jobs.pickCountry(screen, R.id.layoutLocation, "France");
		((Spinner) screen.findViewById(R.id.spinnerGender)).setSelection(1);
		((Spinner) screen.findViewById(R.id.spinnerFitnessLevel)).setSelection(3);
		((Spinner) screen.findViewById(R.id.spinnerColorMode)).setSelection(0);
		click(screen, R.id.layoutDateOfBirth);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so (1990, 2, 7) is 7 March 1990, shown later as
		// 07.03.1990.
		date.updateDate(1990, 2, 7);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Weight, FTW and maximum heart rate are each set through the number picker dialog (see
		// pickNumber).
		pickNumber(screen, R.id.layoutWeight, 72);
		pickNumber(screen, R.id.layoutFtw, 250);
		pickNumber(screen, R.id.layoutHeartRateMax, 190);
		// The form is left and the member logged out, so the values checked after the next log-in
		// are the ones get_member returns.
		click(screen, R.id.ibBack);
		click(screen, R.id.btnLogout);
		account.pause().stop().destroy();

		// Logging in again stores what get_member answers.
		Jobs.logIn(home, "ann@edit.example", "secret1");
		Account stored = DataController.getInstance().getAccountByEmail("ann@edit.example");
		assertEquals("Ann Climber", stored.getName());
		assertEquals("FR", stored.getCountry());
		screen = Jobs.fromDrawer(home, R.id.rlLeftMenuLoginMenu).get();
		click(screen, R.id.btnEditPersonalDetails);
		// Expected texts, in the same order as fields. Weight 72 is shown with two decimals and a
		// unit as 72.00 KG, and the spinner picks 1, 3 and 0 come back as FEMALE, HIGH and ON.
		String[] shown = new String[] { "FRANCE", "07.03.1990", "72.00 KG", "250", "190", "FEMALE", "HIGH", "ON" };
		int[] fields = new int[] { R.id.textViewLocation, R.id.textViewDateOfBirth, R.id.textViewWeight, R.id.textViewFtw,
				R.id.textViewHeartRateMax, R.id.textViewGender, R.id.textViewFitnessLevel, R.id.textViewColorMode };
		// The pairs are matched by index, so both arrays must keep the same length and order.
		for (int i = 0; i < fields.length; i++) {
			assertEquals(shown[i], ((TextView) screen.findViewById(fields[i])).getText().toString());
		}
		click(screen, R.id.layoutWeight);
		// The picker opens at the saved weight of 72.
		assertEquals(72, ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.numberPicker)).getValue());
	}

	@Test
	public void dateOfBirthPickedAfterTheScreenTurnsIsShown() throws Exception {
		Jobs.signUp(home, "Ann Rider", "ann@turn.example", "secret1");
		ActivityController<? extends Activity> account = Jobs.fromDrawer(home, R.id.rlLeftMenuLoginMenu);
		click(account.get(), R.id.btnEditPersonalDetails);
		// The date dialog is open when the activity is recreated, as happens when the phone is
		// turned.
		click(account.get(), R.id.layoutDateOfBirth);
		account.recreate();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(1990, 2, 7);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// account.get() now returns the recreated activity, so the picked date has to reach the
		// new screen.
		assertEquals("07.03.1990", ((TextView) account.get().findViewById(R.id.textViewDateOfBirth)).getText().toString());
		account.pause().stop().destroy();
	}

	/** Taps the row and sets its number picker to value. */
	private static void pickNumber(Activity screen, int row, int value) {
		// The idle inside click brings the dialog up, so it is the latest dialog shown.
		click(screen, row);
		Dialog picker = ShadowDialog.getLatestDialog();
		((NumberPicker) picker.findViewById(R.id.numberPicker)).setValue(value);
		// The value is applied through the dialog's own set button, as a user would do it.
		picker.findViewById(R.id.btnSetNumberPicker).performClick();
	}
}
