/*
 * Drives the workout-history screens through the running app, with a test server set up once for
 * the whole class. Each test saves histories straight into DataController, in the way the workout
 * screens save them, and then opens the list from the drawer's activity row. From the list, a row
 * opens its photo strip, the detail fragment, a delete confirmation or sharing. Helpers find a
 * history's row by the id tagged on the row's photo strip, so no test depends on the list's order.
 * The sync tests watch DataController's unsynced set while the main looper and wall time advance
 * together through idle and AppStart.runUntil.
 */
package com.talterix.ui.fragments.workouthistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talterix.AppStart;
import com.talterix.FlashApp;
import com.talterix.Jobs;
import com.talterix.R;
import com.talterix.adapter.WorkoutHistoryListAdapter;
import com.talterix.ble.common.AggregateData;
import com.talterix.ble.common.BikeData;
import com.talterix.ble.common.ICGPedallingData;
import com.talterix.ble.common.LiveData;
import com.talterix.ble.common.UserData;
import com.talterix.common.DataController;
import com.talterix.common.SharingHelper;
import com.talterix.common.UserEnv;
import com.talterix.entity.WorkoutHistory;
import com.talterix.ui.fragments.workout.WorkOutLaunchFragment;
import com.talterix.ui.widgets.TouchImageView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.text.SimpleDateFormat;
import java.util.Date;


/**
 * The history jobs from the home screen's drawer (activity row), with the server stand-in up:
 * the list with photos, the detail, delete, share and the sync of histories with the member's account.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutHistoryTest {
	/**
	 * The sync test signs up and later logs in with this password, so the second log-in reaches
	 * the same member account.
	 */
	private static final String PASSWORD = "secret1";

	/**
	 * A class rule sets the server resource up before the first test and tears it down after the
	 * last, so every test shares one server.
	 */
	@ClassRule
	public static final ExternalResource SERVER = AppStart.server();

	@Test
	public void listShowsHistoriesWithTheirPhotos() throws Exception {
		// One history of each kind, so the list must hold exactly two rows.
		saveOpenGoalRecording();
		WorkoutHistory photos = savePhotoHistory(5);
		FragmentActivity list = historyList(AppStart.startApp().get());
		ListView rows = list.findViewById(R.id.listViewWorkoutHistory);
		assertEquals(2, rows.getCount());

		// rowOf finds the row by id rather than by position, because this test does not check the
		// order of the two histories.
		View row = rowOf(rows, photos);
		assertEquals("Morning Spin", ((TextView) row.findViewById(R.id.tvWorkoutName)).getText().toString());
		// Formatting the history's creation time with the same dd.MM.yy - HH:mm pattern keeps the
		// check true whenever the test runs.
		assertEquals(new SimpleDateFormat("dd.MM.yy - HH:mm").format(photos.getCreatedAt()),
				((TextView) row.findViewById(R.id.tvTimeHistory)).getText().toString());
		// Of the two visible children, the one that is not the photo row holds the open-goal
		// recording, whose training mode was copied from BikeData's user data.
		View openGoal = rows.getChildAt(rows.getChildAt(0) == row ? 1 : 0);
		assertEquals(R.drawable.ic_icon_watt, shadowOf(((ImageView) openGoal.findViewById(R.id.imgWourkoutTrainingMode)).getDrawable()).getCreatedFromResId());

		// A history without figures opens its photo strip in place: all five photos taken.
		rows.performItemClick(row, rows.getPositionForView(row), 0);
		// The strip opens inside the same row; no new screen is started.
		assertEquals(View.VISIBLE, row.findViewById(R.id.hsvImagesWorkoutHistory).getVisibility());
		LinearLayout strip = row.findViewById(R.id.linearImages);
		// One child for each file savePhotoHistory wrote into the album folder.
		assertEquals(5, strip.getChildCount());

		strip.getChildAt(0).findViewById(R.id.ivImageWorkoutHistory).performClick();
		// The dialog is added through a fragment transaction, so the looper must run before the
		// fragment tagged dialog can be found.
		idle(100);
		DialogFragment dialog = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("dialog");
		assertTrue(dialog.getDialog().isShowing());
		TouchImageView photo = dialog.getDialog().findViewById(R.id.imgProductReport);
		assertNotNull(photo.getDrawable());
		// Tapping the zoomed photo closes its dialog.
		photo.performClick();
		assertFalse(dialog.getDialog().isShowing());
	}

	@Test
	public void anArrayAdapterOpensPhotosAndARecycledRowShowsItsOwnIcon() throws Exception {
		savePhotoHistory(1);
		saveOpenGoalRecording();
		FragmentActivity list = historyList(AppStart.startApp().get());
		ListView rows = list.findViewById(R.id.listViewWorkoutHistory);
		WorkoutHistory[] histories = new WorkoutHistory[2];
		for (int i = 0; i < 2; i++) {
			WorkoutHistory history = (WorkoutHistory) rows.getItemAtPosition(i);
			// The order is not assumed: whichever history has a file list path goes to slot 0, the
			// other to slot 1.
			histories[history.getListFilesPath() != null ? 0 : 1] = history;
		}
		// The photos' history shows its training mode's heart; the other has neither a known genre nor a mode.
		histories[0].setGenre(histories[1].getGenre());
		// With its mode cleared and its genre shared with slot 0, slot 1 has nothing that picks an
		// icon of its own, so the watt icon is expected.
		histories[1].setTrainingMode(null);
		// The adapter is built directly on the array, outside the ListView, so getView can be
		// called with a chosen convertView.
		WorkoutHistoryListAdapter adapter = new WorkoutHistoryListAdapter(list, histories);
		// A null convertView makes the adapter inflate a fresh row.
		View row = adapter.getView(0, null, rows);
		((LinearLayout) row.findViewById(R.id.linearImages)).getChildAt(0).findViewById(R.id.ivImageWorkoutHistory).performClick();
		idle(100);
		assertTrue(((DialogFragment) list.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog().isShowing());
		assertEquals(R.drawable.icon_heart_rate, iconOf(row));
		// Passing slot 0's row as convertView makes the adapter reuse it for slot 1, so the icon
		// must change to the watt drawable and not keep the heart from slot 0.
		assertEquals(R.drawable.ic_icon_watt, iconOf(adapter.getView(1, row, rows)));
	}

	@Test
	public void detailShowsFiguresZonesLapsAndLegs() throws Exception {
		WorkoutHistory ride = saveRide("Hill Ride");
		View detail = openDetail(historyList(AppStart.startApp().get()), ride).getView();
		// Lets 600 ms of looper and wall time pass before any figure is read.
		idle(600);

		// The figures come from the final aggregate in saveRide: 420 kcal, 12 km, power 180
		// average and 350 maximum, heart rate 140 and 172.
		assertEquals("420", text(detail, R.id.tvCalories));
		assertEquals("12.0", text(detail, R.id.tvKilometers));
		assertEquals("180 / 350", text(detail, R.id.tvWatt_AM));
		assertEquals("140 / 172", text(detail, R.id.tvBPM_AM));
		assertEquals("1.3", text(detail, R.id.tvWattHr));
		// The average of 2.4 is recorded directly, and 4.7 matches the 350 W maximum over the 75
		// kg weight (350 / 75 ≈ 4.67) at one decimal.
		assertEquals("2.4 / 4.7", text(detail, R.id.tvWattKg_AM));
		// tvZone2 is zone index 1 (600 s) of a 1800 s total (300+600+480+300+120), so it shows 33%
		// and 00:10:00.
		assertEquals("33% / 00:10:00", text(detail, R.id.tvZone2));
		LinearLayout laps = detail.findViewById(R.id.layout_info);
		int lapRows = 0;
		// Only children that hold a lap value view are counted, so other rows in layout_info are
		// skipped.
		for (int i = 0; i < laps.getChildCount(); i++) {
			TextView lap = laps.getChildAt(i).findViewById(R.id.tvLapPairValue);
			if (lap != null) {
				lapRows++;
				assertEquals("4.0km / 00:10:00", lap.getText().toString());
			}
		}
		// Three laps of 4 km in 600 s each give three identical rows.
		assertEquals(3, lapRows);
		// The 48/52 pedalling split recorded in saveRide makes the leg section visible.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.lnLeftLeg).getVisibility());
		assertEquals("48%", text(detail, R.id.tvLeftLeg));
		assertEquals("52%", text(detail, R.id.tvRightLeg));
	}

	@Test
	public void deleteFromTheListAfterConfirming() throws Exception {
		WorkoutHistory photos = savePhotoHistory(1);
		FragmentActivity list = historyList(AppStart.startApp().get());
		ListView rows = list.findViewById(R.id.listViewWorkoutHistory);

		// Nothing is removed until confirm() presses the dialog's positive button.
		rowOf(rows, photos).findViewById(R.id.ibDelete).performClick();
		confirm();
		assertTrue(DataController.getInstance().getAllWorkoutHistory().isEmpty());
		// Deleting the history also removes its photo album folder from disk.
		assertFalse(new File(photos.getAlbumPath()).exists());
		// The list refreshes only after the looper runs, so its count is read after idle.
		idle(100);
		assertEquals(0, rows.getCount());
	}

	@Test
	public void deleteFromTheDetailAfterConfirming() throws Exception {
		WorkoutHistory ride = saveRide("Hill Ride");
		FragmentActivity list = historyList(AppStart.startApp().get());
		View detail = openDetail(list, ride).getView();

		detail.findViewById(R.id.btnDelete).performClick();
		confirm();
		assertNull(DataController.getInstance().getWorkoutHistory(ride.getWorkoutHistoryId()));
		// After a delete from the detail, the hosting activity finishes instead of going back to
		// the list.
		assertTrue(list.isFinishing());
	}

	@Test
	public void shareMakesTheImageAndOffersItToOtherApps() throws Exception {
		WorkoutHistory ride = saveRide("Hill Ride");
		FragmentActivity list = historyList(AppStart.startApp().get());
		openDetail(list, ride);

		// ibExit is looked up on the activity while the detail is showing, and Robolectric's
		// shadow records the intent its click starts.
		list.findViewById(R.id.ibExit).performClick();
		Intent share = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/png", share.getType());
		Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
		// The stream Uri is mapped back to a file under files/shared by its last segment; a
		// non-empty file shows the image was written, and the Uri text is the failure message.
		File file = new File(new File(list.getFilesDir(), "shared"), image.getLastPathSegment());
		assertTrue(image.toString(), file.length() > 0);
	}

	@Test
	public void historiesGoToTheServerWhileLoggedInAndComeBackForTheMember() throws Exception {
		// Saved before sign-up, while no member is logged in.
		saveRide("Hill Ride");
		Activity home = AppStart.startApp().get();

		// Signed up, the member is logged in: the ride saved before goes at once.
		Jobs.signUp(home, "Sam Rider", "sync@rider.example", PASSWORD);
		// runUntil polls for up to 10 s until nothing is left unsynced.
		AppStart.runUntil(() -> DataController.getInstance().findAllUnsyncedHistories().isEmpty(), 10000);
		// A ride saved while logged in goes once the sync's interval has passed.
		saveRide("Evening Ride");
		// Advances the looper clock five minutes in one step; the next wait passes only if a timed
		// upload has run by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		AppStart.runUntil(() -> DataController.getInstance().findAllUnsyncedHistories().isEmpty(), 10000);
		// The app started again with the member logged in sends a ride saved before, without waiting.
		saveRide("Night Ride");
		// restartApp creates a second FlashApp on the same base context, so the check sees what a
		// fresh application start does with a stored login.
		restartApp();
		AppStart.runUntil(() -> DataController.getInstance().findAllUnsyncedHistories().isEmpty(), 10000);

		// Log-out clears the histories and stops the sync: a ride saved while logged out stays here.
		Jobs.fromDrawer(home, R.id.rlLeftMenuLoginMenu).get().findViewById(R.id.btnLogout).performClick();
		// Log-out work runs on the looper, so 2 s pass before the store is checked.
		idle(2000);
		assertTrue(DataController.getInstance().getAllWorkoutHistory().isEmpty());
		saveRide("Offline Ride");
		// Ten minutes of looper time, twice the step above, and the offline ride must still be
		// unsynced afterwards.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		idle(2000);
		assertEquals(1, DataController.getInstance().findAllUnsyncedHistories().size());

		// Logged in again, it goes, and the member's histories come back (as on another install).
		Jobs.logIn(home, "sync@rider.example", PASSWORD);
		// Four histories: the store was emptied at log-out, so Hill, Evening and Night must come
		// back from the account, together with the Offline ride uploaded now.
		AppStart.runUntil(() -> DataController.getInstance().getAllWorkoutHistory().size() == 4
				&& DataController.getInstance().findAllUnsyncedHistories().isEmpty(), 10000);
		WorkoutHistory back = DataController.getInstance().getAllWorkoutHistory().stream()
				.filter(history -> history.getName().equals("Hill Ride")).findFirst().get();
		// A history that came back from the server is marked synced (1) and keeps its figures,
		// including the per-lap distances joined with commas.
		assertEquals(Integer.valueOf(1), back.getSync());
		assertEquals(Integer.valueOf(420), back.getCalories());
		assertEquals("4.0,4.0,4.0", back.getKmPerLap());
		// A freshly opened list shows all four.
		ListView rows = historyList(home).findViewById(R.id.listViewWorkoutHistory);
		assertEquals(4, rows.getCount());
	}

	@Test
	public void atLogInEveryHistoryIsUnsyncedUntilTheServerTakesIt() throws Exception {
		WorkoutHistory synced = saveRide("Hill Ride");
		// Stored as synced before the member hash is set.
		synced.setSync(1);
		DataController.getInstance().update(synced);
		saveOpenGoalRecording();

		// As log-in stores the member's hash; the server knows no such member.
		UserEnv.setMemberHash(FlashApp.getContext(), "not-a-member");
		// Both count as unsynced, even though Hill Ride was stored with sync set to 1.
		assertEquals(2, DataController.getInstance().findAllUnsyncedHistories().size());
		// Gives the upload attempt and any download 3 s to finish.
		idle(3000);
		// The server refused both, and it had nothing to give back.
		assertEquals(2, DataController.getInstance().findAllUnsyncedHistories().size());
		// Still two: nothing was added from the account and nothing was deleted.
		assertEquals(2, DataController.getInstance().getAllWorkoutHistory().size());
	}

	/** A ride as the bike reports it (3 laps, pedalling split), saved as the workout screen saves it at the end. */
	private static WorkoutHistory saveRide(String title) {
		// BikeData is a shared instance, so whatever it holds at the end of this method feeds the
		// history built from it.
		BikeData bike = BikeData.getInstance();
		UserData user = new UserData();
		user.setWeight(75);
		user.setFtpIndex(200);
		// The 75 kg weight is the base of the per-kilogram maximum that the detail test checks.
		bike.recordUserDataFromBike(user);
		bike.resetSession();
		bike.recordAggregateDataFromBike(new AggregateData());
		// One live sample per lap, each 4 km in 600 s, with cumulative workout times of 600, 1200
		// and 1800 s; these give the three lap rows and the 4.0,4.0,4.0 lap string.
		for (int lap = 1; lap <= 3; lap++) {
			LiveData live = new LiveData();
			live.setCurrentLap(lap);
			live.setCurrentLapDistance(4f);
			live.setCurrentLapTime(600);
			live.setWorkoutTime(600 * lap);
			live.setPower(180);
			bike.recordLiveDataFromBike(live);
		}
		AggregateData end = new AggregateData();
		end.setCalories(420);
		end.setDistance(12f);
		end.setPowerAvg(180);
		end.setPowerMax(350);
		end.setHrAvg(140);
		end.setHrMax(172);
		end.setCadenceAvg(88);
		end.setCadenceMax(110);
		end.setSpeedAvg(24f);
		end.setSpeedMax(38f);
		end.setPowerToHrAvg(1.3f);
		end.setPowerToWeightAvg(2.4f);
		// Seconds per zone for indices 0 to 4, totalling 1800 s, the same as the three 600 s laps.
		int[] seconds = { 300, 600, 480, 300, 120 };
		for (int zone = 0; zone < 5; zone++) {
			end.setTimeInZone(zone, seconds[zone]);
		}
		bike.recordAggregateDataFromBike(end);
		ICGPedallingData pedalling = new ICGPedallingData();
		pedalling.setLeftPowerPercentageAvg(48);
		pedalling.setRightPowerPercentageAvg(52);
		bike.recordPedallingDataFromBike(pedalling);
		// Builds the history from BikeData's current state, with genre endurance, the given title
		// and W101.
		WorkoutHistory ride = WorkOutLaunchFragment.UpdateWorkoutHistoryFromBikeData("endurance", title, "W101");
		DataController.getInstance().saveWorkoutHistory(ride);
		return ride;
	}

	/** As the open-goal recording saves its history when the rider ends it. */
	private static void saveOpenGoalRecording() {
		// A reset with nothing recorded after it leaves no session figures for this history.
		BikeData.getInstance().resetSession();
		WorkoutHistory history = WorkOutLaunchFragment.UpdateWorkoutHistoryFromBikeData(null,
				FlashApp.getContext().getString(R.string.open_goal), "opengooalworkout");
		// The mode comes from BikeData's user data; the list tests expect it to show the watt icon
		// for this row.
		history.setTrainingMode(BikeData.getInstance().getUserData().getTrainingMode().name());
		DataController.getInstance().saveWorkoutHistory(history);
	}

	/** As the workout-complete screen saves a finished workout with the photos the camera wrote to its album. */
	private static WorkoutHistory savePhotoHistory(int count) throws Exception {
		// This first history exists only to get an id from fixBadWorkoutHistoryId, so the photo
		// files can be created under that id.
		WorkoutHistory history = new WorkoutHistory();
		history.setName("Morning Spin");
		history.setDate(new Date());
		history.fixBadWorkoutHistoryId();
		String id = history.getWorkoutHistoryId();
		// count must be at least 1, because photo is read below to derive the album folder.
		String photo = null;
		// Each pass asks SharingHelper for a new file under the id and writes a 40×30 JPEG into
		// it; only the last path is kept.
		for (int i = 0; i < count; i++) {
			photo = SharingHelper.createExternalPhotoFile(FlashApp.getContext(), id).getAbsolutePath();
			try (FileOutputStream out = new FileOutputStream(photo)) {
				Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
		}
		// A second history carries the saved fields and reuses the id, so the record and its album
		// share it.
		history = new WorkoutHistory();
		history.setName("Morning Spin");
		history.setGenre("endurance");
		// HR training mode gives this row the heart-rate icon.
		history.setTrainingMode(UserData.TrainingMode.HR_TRAINING.name());
		// The album path is the last photo's folder, everything before its final slash.
		history.setAlbumPath(photo.substring(0, photo.lastIndexOf("/")));
		history.setWorkoutHistoryId(id);
		DataController.getInstance().saveWorkoutHistory(history);
		return history;
	}

	/** The drawer's activity row, from the home screen. */
	private static FragmentActivity historyList(Activity home) throws Exception {
		return (FragmentActivity) Jobs.fromDrawer(home, R.id.rlLeftMenuAtivityLeftMenu).get();
	}

	/**
	 * Clicks the history's row, then flushes pending fragment transactions so the detail is
	 * already in fragment_container when it is returned.
	 */
	private static WorkoutHistoryDetailFragment openDetail(FragmentActivity list, WorkoutHistory history) throws Exception {
		ListView rows = list.findViewById(R.id.listViewWorkoutHistory);
		View row = rowOf(rows, history);
		rows.performItemClick(row, rows.getPositionForView(row), 0);
		list.getSupportFragmentManager().executePendingTransactions();
		return (WorkoutHistoryDetailFragment) list.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/**
	 * Searches only the rows the ListView has laid out; if no attached row carries the history's
	 * id, it throws AssertionError.
	 */
	private static View rowOf(ListView rows, WorkoutHistory history) {
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			if (history.getWorkoutHistoryId().equals(row.findViewById(R.id.hsvImagesWorkoutHistory).getTag())) {
				return row;
			}
		}
		throw new AssertionError("no row for " + history.getWorkoutHistoryId());
	}

	/**
	 * Presses the positive button of the newest alert dialog, then idles 100 ms so the work that
	 * follows can run.
	 */
	private static void confirm() throws InterruptedException {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
	}

	/** The app's process started again on the same data, as the system starts it: a new FlashApp, created. */
	private static void restartApp() throws Exception {
		FlashApp again = new FlashApp();
		// attachBaseContext is protected on ContextWrapper, so reflection gives the new FlashApp
		// the running app's base context before onCreate, in the order the system uses.
		Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
		attach.setAccessible(true);
		attach.invoke(again, RuntimeEnvironment.getApplication().getBaseContext());
		again.onCreate();
	}

	/** Runs the main looper for millis, on its clock and the server's. */
	private static void idle(long millis) throws InterruptedException {
		// Each step moves the looper 20 ms on its clock and then sleeps 20 ms of wall time until
		// millis have passed, so both looper tasks and work on other threads get time.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/**
	 * Reads the resource id that the training-mode image's drawable was created from, through
	 * Robolectric's shadow.
	 */
	private static int iconOf(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.imgWourkoutTrainingMode)).getDrawable()).getCreatedFromResId();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
