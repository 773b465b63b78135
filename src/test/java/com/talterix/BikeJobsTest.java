/*
 * Drives the bike flows end to end in Robolectric: a stubbike Bike answers as the nearby device,
 * and StubServer answers through the ClassRule. Before resets static singletons by reflection,
 * turns Bluetooth on, makes a new bike, sets one test purchase and launches the app; After
 * destroys the home screen. Most tests log in a new member, open the device list and connect by
 * handing home the list's result, then record or run a workout. Meanwhile idleFor advances the
 * main looper's clock in whole seconds. The checks compare screen texts, stored histories and
 * server data with the bike's own counters.
 */
package com.talterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.android.vending.billing.entity.IabHelper;
import com.obvetor.drawable.Sprite;
import com.orm.SugarRecord;
import com.talterix.adapter.IntensityWaveBarAdapter;
import com.talterix.ble.BluetoothController;
import com.talterix.ble.common.BikeData;
import com.talterix.common.DataController;
import com.talterix.common.MusicService;
import com.talterix.common.UserEnv;
import com.talterix.entity.Account;
import com.talterix.entity.WorkoutHistory;
import com.talterix.ui.DeviceListActivity;
import com.talterix.ui.GenreActivity;
import com.talterix.ui.RecordingActivity;
import com.talterix.ui.RecordingPowerTestActivity;
import com.talterix.ui.WorkOutListActivity;
import com.talterix.ui.fragments.workout.WorkOutLaunchFragment;
import com.talterix.ui.fragments.workouthistory.WorkoutHistoryDetailFragment;
import com.talterix.ui.widgets.circularview.CircularView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubbike.Bike;

/**
 * The bike jobs from the home screen, with the bike stand-in (stubs/bike) switched on nearby and a
 * member logged in: scan and connect, disconnect, open-goal recording, the power test.
 */
@RunWith(RobolectricTestRunner.class)
public class BikeJobsTest {

	/**
	 * Static, so it keeps counting across the class's tests and each member gets a new email,
	 * which the shared server requires since it still holds the earlier ones.
	 */
	private static int members;
	/**
	 * A new bike for each test. Its counters (seconds, km, power, cadence, heart rate) are what
	 * the checks compare against.
	 */
	private Bike bike;
	private ActivityController<? extends Activity> home;

	@ClassRule
	public static final ExternalResource SERVER = AppStart.server();

	@Before
	public void startAppWithBikeNearby() throws Exception {
		// Each test is a new launch, but static singletons outlive the tests before: the controller would scan
		// with an old adapter's scanner, BikeData keep the last ride and old screens' receivers hear the bike.
		clear(BluetoothController.class, BluetoothController.getInstance(), "mLEScanner");
		// Static fields take no owner, so clear is given null.
		clear(BikeData.class, null, "instance");
		clear(LocalBroadcastManager.class, null, "mInstance");
		// Bluetooth starts on here; the scan test turns it off again itself.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// The scan finds the bike under this name, and the device list row shows it.
		bike = new Bike("ICG Bike 7", "C0:FF:EE:00:00:07");
		// The member has bought Sprint Ladder (W201): the start's purchase refresh makes it ready to download.
		IabHelper.clearTestPurchases();
		// Clearing first drops the purchases left by earlier tests, so only W201 counts as bought.
		IabHelper.setTestPurchase("W201");
		// The app is launched last, after the resets, so the start sees the cleared state and the
		// purchase.
		home = AppStart.startApp();
	}

	@After
	public void leaveHome() {
		home.pause().stop().destroy();
	}

	@Test
	public void scanAndConnectFromHomeShowsTheBike() throws Exception {
		logIn();
		Activity devices = openDeviceList();
		assertEquals("ICG Bike 7", ((TextView) devices.findViewById(R.id.tvName)).getText().toString());
		connect(devices);

		// Once connected, home's bike button shows the bike's name after a Bike: prefix.
		assertEquals("Bike: ICG Bike 7", text(R.id.btnSelectBike));
		assertEquals(View.VISIBLE, home.get().findViewById(R.id.imgClose).getVisibility());
		assertEquals(View.VISIBLE, home.get().findViewById(R.id.btnStartOpenGoal).getVisibility());
		// The bike asked for the rider's settings and the phone's name; the app answered.
		assertEquals(155, bike.riderFtp());
		assertEquals(BluetoothAdapter.getDefaultAdapter().getName(), bike.phoneName());
	}

	@Test
	public void scanWithBluetoothOffAsksToTurnItOn() throws Exception {
		logIn();
		// Bluetooth off, and no LE scanning while it is off.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		// With scan-always also off, nothing allows an LE scan.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
		Activity devices = openDeviceList();
		// Opening the list then asks the system to enable Bluetooth through an activity started
		// for a result.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(devices).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void closeButtonDisconnectsTheBike() throws Exception {
		logIn();
		connect(openDeviceList());
		home.get().findViewById(R.id.imgClose).performClick();
		// Gives five looper seconds for the disconnect to finish and home to update.
		idleFor(5);

		assertFalse(BluetoothController.getInstance().isBluetoothConnected());
		assertEquals(home.get().getString(R.string.connect_bike), text(R.id.btnSelectBike));
		assertEquals(View.GONE, home.get().findViewById(R.id.imgClose).getVisibility());
		assertEquals(View.GONE, home.get().findViewById(R.id.btnStartOpenGoal).getVisibility());
		// The bike's seconds must stay the same over five more seconds once the link is gone.
		int stopped = bike.seconds();
		idleFor(5);
		assertEquals(stopped, bike.seconds());
	}

	@Test
	public void openGoalRecordingFollowsTheRideAndEndsInItsHistory() throws Exception {
		logIn();
		connect(openDeviceList());
		// The bike's counters are taken before recording starts, so the session is compared with
		// the difference.
		int start = bike.seconds();
		double startKm = bike.km();
		ActivityController<? extends Activity> recording = next(home.get(), RecordingActivity.class, R.id.btnStartOpenGoal);
		Activity screen = recording.get();
		// 125 s of looper time, enough for the session to reach its third minute.
		idleFor(125);

		// The session counts from the first aggregated frame it sees.
		int seconds = BikeData.getInstance().getSession().getSessionAggregate().calculateWorkoutSeconds();
		assertEquals(bike.seconds() - start - 1, seconds);
		// The same seconds shown as mm:ss across two views; for example 124 s shows as 02:04.
		assertEquals(String.format("%02d:%02d", seconds / 60, seconds % 60), text(screen, R.id.tvMinute) + ":" + text(screen, R.id.tvSecond));
		assertEquals(String.valueOf(bike.power()), text(screen, R.id.tvWATT));
		assertEquals(String.valueOf(bike.cadence()), text(screen, R.id.tvRPM));
		assertEquals(String.valueOf(bike.heartRate()), text(screen, R.id.tvBPM));
		assertEquals("10", text(screen, R.id.tvLevel));
		// Integer percent of the member's FTP of 155: power 200 gives 20000 / 155 = 129.
		int ftpPercent = bike.power() * 100 / 155;
		assertEquals(ftpPercent + "%", text(screen, R.id.tvFTWValue));
		// 124..149 % of FTP: the chart turns the fire wheel.
		assertEquals(R.drawable.icg0536_icgconnect_firewheel,
				((CircularView) screen.findViewById(R.id.circularView_chart)).getSprite().getDrawable());
		// The 60 s intensity page draws a bar in its zone's colour for each minute of the session.
		ViewPager pages = (ViewPager) screen.findViewById(R.id.pagerIntensity);
		// The fragment of page 0 holds the wave bar view that is drawn below.
		View bars = ((IntensityWaveBarAdapter) pages.getAdapter()).getRegisteredFragment(0).getView().findViewById(R.id.intensityWaveBar);
		// An off-screen bitmap of the view's size. The shadow canvas records each round rect drawn
		// on it.
		Canvas canvas = new Canvas(Bitmap.createBitmap(bars.getWidth(), bars.getHeight(), Bitmap.Config.ARGB_8888));
		bars.draw(canvas);
		List<Integer> colours = new ArrayList<>();
		for (int i = 0; i < shadowOf(canvas).getRoundRectPaintHistoryCount(); i++) {
			colours.add(shadowOf(canvas).getDrawnRoundRect(i).paint.getColor());
		}
		// Rects painted #1f2427 are left out of the count, and the rest are matched against the
		// session's minutes.
		colours.removeIf(colour -> colour == Color.parseColor("#1f2427"));
		// About 124 recorded seconds give two full minutes and one started minute, so three
		// entries and three coloured bars.
		assertEquals(3, BikeData.getInstance().getSession().ftpPer60s().size());
		assertEquals(3, colours.size());

		screen.findViewById(R.id.btnEndOpenGoal).performClick();
		// One looper second for the end to save the ride and show its history.
		idleFor(1);
		List<WorkoutHistory> histories = DataController.getInstance().getAllWorkoutHistory();
		assertEquals(1, histories.size());
		// The distance must be within 0.2 km of what the bike rode during the test.
		assertEquals(bike.km() - startKm, histories.get(0).getKilometers(), 0.2);
		assertTrue(((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.fragment_container)
				instanceof WorkoutHistoryDetailFragment);
		recording.pause().stop().destroy();
	}

	@Test
	public void powerTestFromTheBikeIsSavedAsTheFtpOfAMemberWithoutWeight() throws Exception {
		// Signed up through the app's own form, which asks no weight.
		Jobs.signUp(home.get(), "Ann Rider", "rider" + ++members + "@bike.example", "secret1");
		ActivityController<? extends Activity> test = powerTest();
		Activity screen = test.get();
		assertEquals("236", text(screen, R.id.tvPowerTestScore));
		screen.findViewById(R.id.btnSaveResultToAccount).performClick();
		// Saving ends with the screen finishing; the wait allows up to 10 s for the server round
		// trip.
		AppStart.runUntil(screen::isFinishing, 10000);
		// The member is read straight from the server, not from the phone's store.
		JSONObject member = Jobs.api("get_member", "member_hash", UserEnv.getMemberHash(screen)).getJSONObject("member");
		assertEquals("236", member.getString("ftw_result"));
		// The weight, which the sign-up form never asked for, is still empty on the server.
		assertEquals("", member.getString("weight"));
		test.pause().stop().destroy();
	}

	@Test
	public void ignoredPowerTestLeavesTheFtp() throws Exception {
		logIn();
		ActivityController<? extends Activity> test = powerTest();
		test.get().findViewById(R.id.btnIgnoreResult).performClick();
		idleFor(1);
		assertTrue(test.get().isFinishing());
		// Ignoring the result keeps the FTP of 155 that logIn gave the member.
		assertEquals("155", DataController.getInstance().getAccountByEmail(UserEnv.getUserEmail(test.get())).getFtw());
		test.pause().stop().destroy();
	}

	@Test
	public void savingAPowerTestWithoutTheMembersAccountOnThePhoneSaysSoAndLeavesTheScreenFree() throws Exception {
		logIn();
		ActivityController<? extends Activity> test = powerTest();
		// Logged in, but the member's account is not (or no longer) stored on the phone.
		SugarRecord.deleteAll(Account.class);
		test.get().findViewById(R.id.btnSaveResultToAccount).performClick();
		idleFor(1);
		// Any dialog other than an alert must be closed by now, so no waiting dialog covers the
		// screen.
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			assertTrue(shown instanceof AlertDialog || !shown.isShowing());
		}
		assertEquals(test.get().getString(R.string.workout_recording_save_ftp_power_unsuccessfully),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		test.pause().stop().destroy();
	}

	/** Opens the recording, where the rider starts the bike's ramp test; returns its screen once the score shows. */
	private ActivityController<? extends Activity> powerTest() throws Exception {
		// The power test needs a connected bike and a running recording screen.
		connect(openDeviceList());
		ActivityController<? extends Activity> recording = next(home.get(), RecordingActivity.class, R.id.btnStartOpenGoal);
		// Ten seconds of recording pass before the bike starts its test.
		idleFor(10);
		bike.startPowerTest();
		idleFor(1);
		// When the bike starts its test, the recording screen opens the power-test screen.
		ActivityController<? extends Activity> test = nextStarted(recording.get(), RecordingPowerTestActivity.class);
		// The recording screen is closed here, so only the power-test screen stays up.
		recording.pause().stop().destroy();
		// Eight minutes of looper time pass for the test to run to its end.
		idleFor(8 * 60);
		assertEquals(View.VISIBLE, test.get().findViewById(R.id.btnSaveResultToAccount).getVisibility());
		return test;
	}

	@Test
	public void runningWorkoutShowsTheBikeAndEndsInItsRide() throws Exception {
		logIn();
		// The system's part in binding the player's music service.
		shadowOf(home.get().getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(home.get(), MusicService.class), Robolectric.setupService(MusicService.class).onBind(null));
		connect(openDeviceList());
		// The workout button opens the genre grid.
		Activity genres = next(home.get(), GenreActivity.class, R.id.btnSelectWorkout).get();
		GridView genreGrid = (GridView) genres.findViewById(R.id.gridViewGenre);
		// Taps the grid item at position 1, whose list opens with Sprint Ladder first.
		genreGrid.performItemClick(null, 1, 1);
		Activity list = nextStarted(genres, WorkOutListActivity.class).get();
		// Sprint Ladder (W201): a tap downloads it, "Go" starts it.
		GridView workouts = (GridView) list.findViewById(R.id.gridview);
		// This is the first card's download button; two looper seconds let the download finish.
		workouts.getChildAt(0).findViewById(R.id.button_download_state_2).performClick();
		idleFor(2);
		// The same card's other button starts the workout in the list's fragment container.
		workouts.getChildAt(0).findViewById(R.id.button_download_state).performClick();
		idleFor(1);
		Fragment player = ((FragmentActivity) list).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		assertTrue(player instanceof WorkOutLaunchFragment);
		// The counters are taken at the workout's start, so the saved ride is compared with the
		// difference.
		int start = bike.seconds();
		double startKm = bike.km();

		idleFor(60);
		// After a minute, the player shows the connected bike.
		assertEquals(View.VISIBLE, list.findViewById(R.id.connected_bike).getVisibility());
		// Leaving the workout keeps the bike's ride as its history.
		list.findViewById(R.id.ibExit).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// One second for the exit to save the ride.
		idleFor(1);
		assertTrue(((FragmentActivity) list).getSupportFragmentManager().findFragmentById(R.id.fragment_container)
				instanceof WorkoutHistoryDetailFragment);
		WorkoutHistory ride = DataController.getInstance().getAllWorkoutHistory().get(0);
		assertEquals("Sprint Ladder", ride.getName());
		// The seconds in all five zones add up to the bike's elapsed seconds, within 1.
		assertEquals(bike.seconds() - start, ride.getSecondsInWhite() + ride.getSecondsInBlue() + ride.getSecondsInGreen()
				+ ride.getSecondsInYellow() + ride.getSecondsInRed(), 1);
		assertEquals(bike.km() - startKm, ride.getKilometers(), 0.2);
	}

	/** Creates a member (weight and FTP set) on the server and logs them in from the drawer. */
	private void logIn() throws Exception {
		String email = "rider" + ++members + "@bike.example";
		// Made directly through the API with weight 72, FTP 155 and maximum heart rate 185. The
		// 155 is what the bike later receives and what the FTP percent divides by.
		Jobs.api("create_member", "name", "Ann Rider", "email", email, "password", "secret1", "confirm_password", "secret1",
				"weight", "72", "ftw_result", "155", "heart_rate_max", "185");
		Jobs.logIn(home.get(), email, "secret1");
	}

	private Activity openDeviceList() throws Exception {
		return next(home.get(), DeviceListActivity.class, R.id.btnSelectBike).get();
	}

	/** Picks the first bike in the list; the list closes and home gets its result. */
	private void connect(Activity devices) throws Exception {
		// rlHold is the first row of the device list.
		devices.findViewById(R.id.rlHold).performClick();
		// Picking a row closes the list at once.
		assertTrue(devices.isFinishing());
		idleFor(1);
		// This is the request home made when it opened the list. The test hands the result back
		// itself, as RESULT_OK with no data.
		Intent request = shadowOf(home.get()).getNextStartedActivityForResult().intent;
		shadowOf(home.get()).receiveResult(request, Activity.RESULT_OK, null);
		// Two seconds for the link to come up and for home to update.
		idleFor(2);
	}

	private static ActivityController<? extends Activity> next(Activity from, Class<? extends Activity> screen, int button)
			throws Exception {
		from.findViewById(button).performClick();
		return nextStarted(from, screen);
	}

	/** Brings up the screen from started next, as the system does. */
	private static ActivityController<? extends Activity> nextStarted(Activity from, Class<? extends Activity> screen)
			throws Exception {
		// A one-slot array lets the lambda keep the intent it found.
		Intent[] intent = new Intent[1];
		// Polls for up to 5 s, because the screen can be started from work posted to the looper.
		AppStart.runUntil(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null, 5000);
		// Fails if a screen other than the expected one was started.
		assertEquals(screen.getName(), intent[0].getComponent().getClassName());
		// setup() takes the new screen through create, start and resume with the intent that was
		// started.
		return Robolectric.buildActivity(screen, intent[0]).setup();
	}

	private String text(int id) {
		return text(home.get(), id);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void clear(Class<?> type, Object owner, String field) throws ReflectiveOperationException {
		// getDeclaredField reaches private fields. The owner is null for a static field and the
		// instance for an instance field, and either way the field is set to null.
		java.lang.reflect.Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		f.set(owner, null);
	}

	private static void idleFor(int seconds) {
		// Advances the main looper's clock by the given seconds and runs each task that comes due,
		// without waiting in real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}
}
