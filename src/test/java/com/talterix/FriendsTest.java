/*
 * Runs the app's friends features end to end under Robolectric. Each test makes new members
 * through the web API helpers at the bottom of the class, logs one of them in on this device
 * through the home screen's drawer, and then works the friends screen, the workout assign flow,
 * push notifications or device-token registration. It polls with AppStart.runUntil until the
 * screens or the server show the result. API calls are plain blocking HTTP, while screen work
 * moves on only when the main looper is idled. mHome holds the home screen a test started, and
 * leaveHome tears it down after each test, so every test must start the app.
 */
package com.talterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.android.volley.RequestQueue;

import com.talterix.common.DataController;
import com.talterix.common.UserSharedPreferences;
import com.talterix.entity.ItemGenre;
import com.talterix.gcm.TalterixGcmListener;
import com.talterix.ui.FriendsActivity;
import com.talterix.ui.LoginActivity;
import com.talterix.ui.ReceiveWorkoutActivity;
import com.talterix.ui.WorkOutListActivity;
import com.talterix.ui.fragments.friend.FriendsFragment;
import com.talterix.ui.fragments.workout.WorkOutDetailFragment;
import com.talterix.volley.VolleyRequest;

import org.json.JSONArray;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.UUID;

import stubserver.StubServer;

/**
 * The friends jobs as a member runs them from the app's start, against the server stand-in. Other
 * members act through the web API, as from their own devices.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
	private static final String PASSWORD = "secret1";
	/**
	 * Shared by all tests in the class, so names used again (Ann, Bob, Carl) still get emails the
	 * server has not seen: the first member made gets suffix 1, the next 2, and so on across
	 * tests.
	 */
	private static int sMembers;
	/**
	 * The application through which every service, package manager and notification lookup in this
	 * class goes.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * Set by startLoggedIn and by the second start in
	 * deviceTokenIsRegisteredAtStartWhenNoneIsKept; tap() reads it to find the screen a
	 * notification started.
	 */
	private ActivityController<? extends Activity> mHome;

	/**
	 * Started once before the first test of the class and stopped after the last.
	 */
	@ClassRule
	public static final ExternalResource SERVER = AppStart.server();

	/**
	 * Takes the last home screen started through the rest of its lifecycle; a test that destroys
	 * its first home screen itself must reassign mHome before it ends.
	 */
	@After
	public void leaveHome() {
		mHome.pause().stop().destroy();
	}

	@Test
	public void friendListShowsFriendsAndAddsOneByEmail() throws Exception {
		// Carl is a friend before Ann logs in, so he must be on the list the screen loads on
		// opening; Bob is added by hand.
		String ann = member("Ann"), bob = member("Bob"), carl = member("Carl");
		befriend(ann, carl);
		final Activity friends = Jobs.fromDrawer(startLoggedIn(ann), R.id.rlLeftMenuInstructorLeftMenu).get();
		// Friend names are looked for in upper case, as the list shows them.
		AppStart.runUntil(() -> AppStart.describe(friends).contains("CARL"), 10000);

		EditText email = (EditText) friends.findViewById(R.id.etAddFriend);
		View add = friends.findViewById(R.id.btnSubmitAddFriend);
		// With the field empty the click is refused at once with a toast and no request, so the
		// check needs no idling.
		add.performClick();
		assertEquals("please check email", ShadowToast.getTextOfLatestToast());
		// An email no member has: the server's refusal comes back as an alert, whose message
		// Jobs.message reads.
		email.setText("nobody@riders.example");
		add.performClick();
		AppStart.runUntil(() -> "No member has this email.".equals(Jobs.message()), 10000);
		// Bob's real email: once the server accepts it the list holds Bob, and Carl must still be
		// there.
		email.setText(bob);
		add.performClick();
		AppStart.runUntil(() -> AppStart.describe(friends).contains("BOB"), 10000);
		assertTrue(AppStart.describe(friends).contains("CARL"));
	}

	@Test
	public void anAddRightAfterAnotherOutlivesTheFirstOnesTimeout() throws Exception {
		// Nobody is befriended first, so the list starts empty.
		String ann = member("Ann"), bob = member("Bob"), carl = member("Carl");
		final Activity friends = Jobs.fromDrawer(startLoggedIn(ann), R.id.rlLeftMenuInstructorLeftMenu).get();
		// Time of Bob's add on the looper clock; the wait before Carl's request is sent is
		// measured from it.
		long bobAdded = SystemClock.uptimeMillis();
		add(friends, bob);
		AppStart.runUntil(() -> AppStart.describe(friends).contains("BOB"), 10000);

		// Carl is added a second later, and the network holds his request until Bob's timeout has passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Stopping the queue keeps Carl's request from being sent until start() is called.
		RequestQueue network = VolleyRequest.getRequestQueue();
		network.stop();
		add(friends, carl);
		// Idles up to 3100 ms after bobAdded, however long Bob's wait and the one-second pause
		// took: with bobAdded at 1000 and the clock at 2400, it idles 1700 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(bobAdded + 3100 - SystemClock.uptimeMillis()));
		// Carl's request is sent only now, so the test passes only if nothing scheduled for Bob's
		// add cuts Carl's add short.
		network.start();
		AppStart.runUntil(() -> AppStart.describe(friends).contains("CARL"), 10000);
	}

	@Test
	public void anAddAnsweredAfterTheScreenIsLeftIsDroppedQuietly() throws Exception {
		String ann = member("Ann"), bob = member("Bob");
		ActivityController<? extends Activity> friends = Jobs.fromDrawer(startLoggedIn(ann), R.id.rlLeftMenuInstructorLeftMenu);
		// Waits until the dialog the screen shows on opening is gone, so its load is done before
		// the queue is stopped.
		AppStart.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000);
		RequestQueue network = VolleyRequest.getRequestQueue();
		boolean[] answered = {false};
		// Sets answered once a request tagged FriendsFragment.TAG plus requestAddFriend has
		// finished; the one-element array lets the lambda change it.
		network.addRequestFinishedListener(request -> answered[0] |= (FriendsFragment.TAG + "requestAddFriend").equals(request.getTag()));
		network.stop();
		add(friends.get(), bob);
		// The screen is left and destroyed while the add is still held in the stopped queue.
		friends.get().findViewById(R.id.ibBack).performClick();
		friends.pause().stop().destroy();
		// The reply comes after the fragment is gone; the wait ends once the finished listener has
		// seen the add.
		network.start();
		AppStart.runUntil(() -> answered[0], 10000);
	}

	@Test
	public void friendShowsTheWorkoutsSentAndIsRemoved() throws Exception {
		String ann = member("Ann"), bob = member("Bob");
		// The friendship and a sent workout are set up through the API before the app starts, so
		// the friends screen loads both.
		befriend(ann, bob);
		assign(ann, customWorkout(ann, "Hill Class"), bob);
		final Activity friends = Jobs.fromDrawer(startLoggedIn(ann), R.id.rlLeftMenuInstructorLeftMenu).get();
		AppStart.runUntil(() -> AppStart.describe(friends).contains("BOB"), 10000);

		// Row 0 is Bob, the only friend; the tap opens his detail, which lists the workouts Ann
		// sent him.
		click(friends, R.id.listViewAccount, 0);
		assertTrue(AppStart.describe(friends).contains("HILL CLASS"));
		// The sent workout's row opens it, showing the description that customWorkout gave it.
		click(friends, R.id.listViewWorkoutSentHistory, 0);
		assertTrue(AppStart.describe(friends).contains("Made for friends"));
		// Back to Bob's detail, whose remove button ends the friendship.
		friends.onBackPressed();
		idle();
		friends.findViewById(R.id.btnRemoveFriend).performClick();
		// Done when the fragment container is back on the list page and the list is empty.
		AppStart.runUntil(() -> screen(friends) instanceof FriendsFragment
				&& ((AdapterView<?>) friends.findViewById(R.id.listViewAccount)).getCount() == 0, 10000);
		// The server must agree: Ann's get_friends now returns an empty array.
		assertEquals(0, Jobs.api("get_friends", "member_hash", hash(ann)).getJSONArray("friends").length());
	}

	@Test
	public void workoutAssignedToAFriendReachesThemAmongReceived() throws Exception {
		String ann = member("Ann"), bob = member("Bob");
		befriend(ann, bob);
		customWorkout(ann, "Hill Class");
		Activity home = startLoggedIn(ann);
		// The friend icon checked below needs the friends list, which the app loads after log-in,
		// so the test waits for DataController to hold it.
		AppStart.runUntil(() -> !DataController.getInstance().getListFriends().isEmpty(), 10000);

		// Home, then the workout genres, then the custom genre holding Ann's Hill Class.
		final Activity classes = genre(open(home, R.id.btnSelectWorkout), "custom");
		click(classes, R.id.gridview, 1);
		View friendIcon = classes.findViewById(R.id.image_friend);
		// The icon must be both visible and usable before it is tapped.
		assertTrue(friendIcon.isShown() && friendIcon.isEnabled());
		friendIcon.performClick();
		idle();
		// Picks Bob, the only friend, and confirms; success puts the workout detail back in the
		// container.
		click(classes, R.id.listViewFriendAssign, 0);
		classes.findViewById(R.id.btnAssignWorkout).performClick();
		AppStart.runUntil(() -> screen(classes) instanceof WorkOutDetailFragment, 10000);

		// The same device logs out and logs in as Bob, whose received genre must list the workout
		// Ann assigned.
		logOut(home);
		Jobs.logIn(home, bob, PASSWORD);
		Activity received = genre(open(home, R.id.btnSelectWorkout), "received");
		assertTrue(received instanceof WorkOutListActivity);
		assertTrue(AppStart.describe(received).contains("Hill Class"));
	}

	@Test
	public void pushMessagesRaiseNotificationsThatOpenTheirScreens() throws Exception {
		String ann = member("Ann"), bob = member("Bob"), carl = member("Carl");
		// Bob and Carl each befriend Ann; Bob's workout reaches Ann before she logs in.
		befriend(bob, ann);
		befriend(carl, ann);
		assign(bob, customWorkout(bob, "Hill Class"), ann);
		startLoggedIn(ann);

		// The app is not in front: the tap goes through the splash, whose sync also brings Carl's workout.
		mHome.pause();
		// Carl's workout is assigned only after Ann's app went to the background, so it can only
		// show up through the sync the tap starts.
		assign(carl, customWorkout(carl, "Sprint Class"), ann);
		push("workout", "Bob sent you a workout");
		// tap sends the notification's intent, and next then waits for the splash to start the
		// workout list.
		Activity list = next(tap(TalterixGcmListener.NOTIFICATION_ID_WORKOUT));
		assertTrue(list instanceof WorkOutListActivity);
		assertTrue(AppStart.describe(list).contains("Hill Class"));
		assertTrue(AppStart.describe(list).contains("Sprint Class"));

		// A second workout push; its tap leads to the senders screen, which lists both Bob and
		// Carl.
		push("workout", "Carl sent you a workout");
		Activity senders = tap(TalterixGcmListener.NOTIFICATION_ID_WORKOUT);
		assertTrue(senders instanceof ReceiveWorkoutActivity);
		assertTrue(AppStart.describe(senders).contains("Bob") && AppStart.describe(senders).contains("Carl"));

		// A friend push uses its own notification id and opens the friends screen.
		push("friend", "Carl added you as a friend");
		assertTrue(tap(TalterixGcmListener.NOTIFICATION_ID_FIEND) instanceof FriendsActivity);

		// After log-out the same push must lead to the log-in screen instead.
		logOut(mHome.get());
		push("friend", "Carl added you as a friend");
		assertTrue(tap(TalterixGcmListener.NOTIFICATION_ID_FIEND) instanceof LoginActivity);
	}

	@Test
	public void pushesWaitingTogetherEachOpenTheirOwnScreen() throws Exception {
		startLoggedIn(member("Ann"));
		mHome.pause();
		// Two pushes are waiting together while the app is in the background; the friend
		// notification must still open friends and not the workout list.
		push("workout", "Bob sent you a workout");
		push("friend", "Carl added you as a friend");
		assertTrue(next(tap(TalterixGcmListener.NOTIFICATION_ID_FIEND)) instanceof FriendsActivity);
	}

	@Test
	public void deviceTokenIsRegisteredAtLogInAndRemovedAtLogOut() throws Exception {
		// Installed before log-in, so the services the log-in starts find Play services present.
		installPlayServices();
		String ann = member("Ann");
		Activity home = startLoggedIn(ann);
		// The services log-in started are run here, and the server must then hold exactly the
		// token the app kept in its preferences.
		runServices();
		AppStart.runUntil(() -> StubServer.deviceTokens(ann).equals(keptToken()), 10000);

		logOut(home);
		// Log-out starts the removal, after which Ann has no token on the server.
		runServices();
		AppStart.runUntil(() -> StubServer.deviceTokens(ann).isEmpty(), 10000);
	}

	@Test
	public void deviceTokenIsRegisteredAtStartWhenNoneIsKept() throws Exception {
		// An installed app has a version name; the splash must not take it for a kept token.
		shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).versionName = "1.0";
		// Logged in with no Play services installed, so no token is registered.
		String ann = member("Ann");
		startLoggedIn(ann);
		mHome.pause().stop().destroy();
		assertTrue(StubServer.deviceTokens(ann).isEmpty());

		// Play services have come since the log-in.
		installPlayServices();
		// A new app start, whose splash finds no kept token and starts the registration.
		mHome = AppStart.startApp();
		runServices();
		AppStart.runUntil(() -> StubServer.deviceTokens(ann).equals(keptToken()), 10000);
	}

	// ---- the member on this device, through the screens

	private Activity startLoggedIn(String email) throws Exception {
		// Replaces mHome, which leaveHome then tears down.
		mHome = AppStart.startApp();
		Jobs.logIn(mHome.get(), email, PASSWORD);
		return mHome.get();
	}

	private static void logOut(Activity home) throws Exception {
		// On a logged-in member the drawer's log-in row opens the screen that holds the log-out
		// button.
		Jobs.fromDrawer(home, R.id.rlLeftMenuLoginMenu).get().findViewById(R.id.btnLogout).performClick();
		idle();
	}

	/** Clicks the view and brings up the screen it starts. */
	private Activity open(Activity screen, int viewId) throws Exception {
		screen.findViewById(viewId).performClick();
		return next(screen);
	}

	/** Brings up the screen the given one starts, once it has (a splash takes its 5 s). */
	private Activity next(Activity screen) throws Exception {
		// One-element array so the polling lambda can hand back the intent it found.
		final Intent[] next = new Intent[1];
		// 20 s, leaving room for the splash's 5 s and the work around it.
		AppStart.runUntil(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null, 20000);
		// Builds the started activity from the intent's class name and takes it through setup to
		// resumed and visible.
		return Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class),
				next[0]).setup().get();
	}

	private Activity genre(Activity genres, String genreId) throws Exception {
		AdapterView<?> grid = (AdapterView<?>) genres.findViewById(R.id.gridViewGenre);
		// Clicks each grid item whose genre id matches, such as custom or received; next then
		// brings up the screen the click started.
		for (int i = 0; i < grid.getCount(); i++) {
			if (((ItemGenre) grid.getItemAtPosition(i)).getGenreid().equals(genreId)) {
				grid.performItemClick(null, i, i);
			}
		}
		return next(genres);
	}

	private static void add(Activity friends, String email) {
		// Fills and submits without idling; callers wait for the result themselves.
		Jobs.type(friends, R.id.etAddFriend, email);
		friends.findViewById(R.id.btnSubmitAddFriend).performClick();
	}

	private static void click(Activity screen, int listId, int position) {
		((AdapterView<?>) screen.findViewById(listId)).performItemClick(null, position, position);
		// Idles so the fragment change the item click causes has taken place before the caller
		// checks.
		idle();
	}

	private static Object screen(Activity activity) {
		// The fragment now in the container, which tells the tests which page of a screen is
		// showing.
		return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	private static void idle() {
		// Runs every task due now on the main looper without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// ---- the system's part

	private void installPlayServices() {
		// A bare package entry under the Play services name is enough for the package manager to
		// report it installed.
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(mApp.getPackageManager()).installPackage(gms);
	}

	/** Runs the services started (or sent a message) since, as the system does. */
	private void runServices() throws Exception {
		// getNextStartedService takes each start off the list, so the loop ends when none is left,
		// and services started by a service run in the same call.
		for (Intent intent; (intent = shadowOf(mApp).getNextStartedService()) != null; ) {
			// Resolves the intent to the app's service class, as the system would, because a push
			// intent names only an action and a package.
			String name = mApp.getPackageManager().resolveService(intent, 0).serviceInfo.name;
			// create, then one onStartCommand with start id 1, the same for each service.
			Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().startCommand(0, 1);
		}
	}

	/** A message as Google Play services hands it to the app's GCM listener. */
	private void push(String action, String body) throws Exception {
		// The notification text goes in the gcm.notification extras and the action goes as JSON,
		// e.g. {"action":"friend"} for a friend push.
		mApp.startService(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(mApp.getPackageName())
				.putExtra("from", "YOUR_GCM_SENDER_ID").putExtra("gcm.notification.body", body)
				.putExtra("gcm.notification.extra", "{\"action\":\"" + action + "\"}"));
		runServices();
	}

	private Activity tap(int notificationId) throws Exception {
		NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		// Sends the notification's content intent as a tap would, then brings up the screen it
		// started.
		shadowOf(notifications).getNotification(notificationId).contentIntent.send();
		return next(mHome.get());
	}

	private Object keptToken() {
		// The app's kept token as a one-element set, comparable with the server's set of tokens
		// for the member; with none kept, the set holds null.
		return Collections.singleton(UserSharedPreferences.getValue(mApp, "EXTRA_DEVICE_TOKEN", null));
	}

	// ---- other members, from their own devices

	private static String member(String name) throws Exception {
		// The lower-cased name plus the class-wide counter, e.g. bob2 for Bob as the second member
		// made, before the shared domain.
		String email = name.toLowerCase() + (++sMembers) + "@riders.example";
		// The same fields as the sign-up form, with the password given twice.
		Jobs.api("create_member", "name", name, "email", email, "postcode", "10115", "country", "DE",
				"password", PASSWORD, "confirm_password", PASSWORD);
		return email;
	}

	private static String hash(String email) throws Exception {
		// The member_hash that the other API calls take as the member's identity; each helper
		// fetches it anew with a log-in.
		return Jobs.api("login", "email", email, "password", PASSWORD).getString("member_hash");
	}

	private static void befriend(String member, String friend) throws Exception {
		// The friend is named by email, as in the app's add field.
		Jobs.api("add_friend", "member_hash", hash(member), "friends_email", friend);
	}

	/** A class the member built, saved as the instructor screens save one. */
	private static String customWorkout(String owner, String title) throws Exception {
		String uuid = UUID.randomUUID().toString();
		// A header row, then a row with the id, title, description and first section, then a row
		// holding only ride values, so the class has routines of 300 s and 120 s.
		Jobs.api("save_workout", "member_hash", hash(owner), "uuid", uuid, "csv",
				"Workout Id,Workout Title,Description,Section Title,Rpm,Level Resistance,Ride Position,%FTW,Routine Duration\n"
						+ uuid + "," + title + ",Made for friends,Warm up,90,LOW,SIT,55,300\n,,,,110,HIGH,STAND,105,120\n");
		return uuid;
	}

	private static void assign(String owner, String uuid, String friend) throws Exception {
		// assign_workout takes the friend's id, so it is looked up by email in the owner's list;
		// if the friend is not there, nothing is assigned.
		JSONArray friends = Jobs.api("get_friends", "member_hash", hash(owner)).getJSONArray("friends");
		for (int i = 0; i < friends.length(); i++) {
			if (friends.getJSONObject(i).getString("email").equals(friend)) {
				Jobs.api("assign_workout", "member_hash", hash(owner), "uuid", uuid, "friends_id", friends.getJSONObject(i).getString("id"));
			}
		}
	}
}
