/*
 * Robolectric tests that drive the workout browsing, buying, downloading, cancelling and
 * hidden-genre jobs through the real screens, against the stub server started by the class rule.
 * Each test starts with startHome, which waits for the purchase refresh. selectWorkout, openGenre
 * and next then follow each intent the last tap started, building that screen and recording its
 * controller in mScreens. After every test, leaveScreens tears those controllers down and drops
 * test purchases, so neither leaks into the next test. Checks read the shown text through
 * AppStart.describe and the download state through DataController.
 */
package com.talterix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import com.android.vending.billing.entity.IabHelper;
import com.talterix.AppStart;
import com.talterix.Jobs;
import com.talterix.R;
import com.talterix.common.DataController;
import com.talterix.common.WorkOutDownloader;
import com.talterix.entity.ItemGenre;
import com.talterix.entity.SectionEntity;
import com.talterix.entity.WorkOutEntity;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;


/**
 * The workout jobs from the home screen's "select workout" button, on the server stand-in's content. The
 * billing stand-in sells every master workout; only this test's own calls make one owned.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutJobsTest {
	/**
	 * Every controller built by startHome and next, in the order built, so that leaveScreens can
	 * destroy them newest first.
	 */
	private final List<ActivityController<? extends Activity>> mScreens = new ArrayList<>();

	@ClassRule
	public static final ExternalResource SERVER = AppStart.server();

	@After
	public void leaveScreens() {
		// Reverse order closes a screen before the one that started it; pause, stop, destroy
		// follows the Android lifecycle.
		for (int i = mScreens.size() - 1; i >= 0; i--) {
			mScreens.get(i).pause().stop().destroy();
		}
		// Emptied so that a test calling leaveScreens midway, as
		// hiddenGenreAndWorkoutShowOnceBought does, can open fresh screens without the old ones
		// being destroyed twice.
		mScreens.clear();
		// What a test bought ends with it.
		IabHelper.clearTestPurchases();
	}

	@Test
	public void browseGenresWorkoutsDetailAndPreview() throws Exception {
		Activity genres = selectWorkout(startHome());
		assertTrue(genreIds(genres).containsAll(Arrays.asList("endurance", "interval", "climb", "received", "custom", "downloaded")));
		Activity list = openGenre(genres, "endurance");
		assertShows(list, "Steady Base", "25:00", "Long Haul", "40:00", "0.99 €");
		// Position 0 is the first tile; the detail checked next shows it is Steady Base.
		tap((GridView) list.findViewById(R.id.gridview), 0);
		// The detail: the time at each level, the duration, the description and the state (to buy).
		assertShows(list, "STEADY BASE", "09:00", "14:00", "02:00", "25:00 min", "Even aerobic riding in the green zone", "0.99 €");
		list.findViewById(R.id.image_eye).performClick();
		idle();
		assertShows(list, "PREVIEW", "WU - WARM UP", "85", "LOW", "SIT", "50%", "05:00", "B1 - BASE BLOCK", "STAND", "80%");
	}

	@Test
	public void buyingIsRefusedUnpaidAndTheWorkoutStaysToBuy() throws Exception {
		Activity list = openGenre(selectWorkout(startHome()), "interval");
		// The first tile's price button; the assertions after the click show that its workout is
		// W201.
		Button price = (Button) ((GridView) list.findViewById(R.id.gridview)).getChildAt(0).findViewById(R.id.button_download_state);
		assertEquals("0.99 €", price.getText().toString());
		price.performClick();
		idle();
		// STATE_PAYMENT with the price still visible means the purchase was started but never
		// paid, and the downloader reports nothing to cancel for it.
		assertEquals(WorkOutEntity.STATE_PAYMENT, state("W201"));
		assertEquals(View.VISIBLE, price.getVisibility());
		assertFalse(WorkOutDownloader.getInstance().cancel(DataController.getInstance().getSimpleWorkOut("W201")));
	}

	@Test
	public void boughtWorkoutDownloadsWithItsMusicIsListedAsDownloadedAndDeletes() throws Exception {
		// Set before startHome so the splash's purchase refresh already sees W301 as owned.
		IabHelper.setTestPurchase("W301");
		Activity genres = selectWorkout(startHome("W301"));
		// The splash's refresh of the purchases made the bought workout ready.
		assertEquals(WorkOutEntity.STATE_READLY_TO_DOWNLOAD, state("W301"));
		Activity list = openGenre(genres, "climb");
		tap((GridView) list.findViewById(R.id.gridview), 0);
		// A one-element array lets the anonymous listener store the latest progress in a captured
		// local, which must itself stay final.
		final float[] progress = new float[1];
		WorkOutDownloader.WorkOutDownloadListener recorder = new WorkOutDownloader.WorkOutDownloadListener() {
			public void onProcessWorkOutDownload(WorkOutDownloader.WorkOutThreadWorker w, WorkOutEntity e, float p) {
				progress[0] = p;
			}

			public void onFinishedWorkOutDownload(WorkOutDownloader.WorkOutThreadWorker w, WorkOutEntity e) {
			}

			public void onCancelWorkOutDownload(WorkOutDownloader.WorkOutThreadWorker w, WorkOutEntity e) {
			}
		};
		// Registered before the click so that no progress report is missed.
		WorkOutDownloader.getInstance().registerWorkOutDownloadListener(recorder);
		list.findViewById(R.id.button_download_state_2).performClick();
		// Asserted straight after the click, before the looper idles, so the state must switch to
		// downloading during the click itself.
		assertEquals(WorkOutEntity.STATE_DOWNLOADING, state("W301"));
		assertShows(list, "Downloading…");
		AppStart.runUntil(() -> state("W301") == WorkOutEntity.STATE_DOWNLOADED, 10000);
		// Unregistered before the assertions so the downloader singleton does not go on calling
		// this listener in later tests.
		WorkOutDownloader.getInstance().unregisterWorkOutDownloadListener(recorder);
		// A delta of 0 demands exactly 1: the last progress report came at full completion.
		assertEquals(1f, progress[0], 0f);
		assertShows(list, "Start workout");
		// Each section's embedded music must exist as a local file, so the download fetched the
		// music as well as the workout.
		for (SectionEntity section : DataController.getInstance().getSectionList("W301")) {
			assertTrue(section.musicEmbedded.localPath, new File(section.musicEmbedded.localPath).isFile());
		}

		Activity downloaded = openGenre(genres, "downloaded");
		assertShows(downloaded, "Alpine Climb", "Go");
		tap((GridView) downloaded.findViewById(R.id.gridview), 0);
		downloaded.findViewById(R.id.image_trash).performClick();
		// The positive button confirms the deletion the trash icon asked about.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(WorkOutEntity.STATE_READLY_TO_DOWNLOAD, state("W301"));
		assertEquals(View.VISIBLE, downloaded.findViewById(R.id.button_download_state_2).getVisibility());
		downloaded.findViewById(R.id.ibBack).performClick();
		idle();
		// W301 was the only download, so after going back the downloaded list must be empty.
		assertEquals(0, ((GridView) downloaded.findViewById(R.id.gridview)).getCount());
	}

	@Test
	public void cancelledDownloadIsReadyAgain() throws Exception {
		IabHelper.setTestPurchase("W301");
		Activity list = openGenre(selectWorkout(startHome("W301")), "climb");
		tap((GridView) list.findViewById(R.id.gridview), 0);
		list.findViewById(R.id.button_download_state_2).performClick();
		// Cancel is tapped with no idle in between, so it reaches a download that has only just
		// started.
		list.findViewById(R.id.image_cancel_download).performClick();
		AppStart.runUntil(() -> state("W301") == WorkOutEntity.STATE_READLY_TO_DOWNLOAD, 10000);
		assertEquals(View.VISIBLE, list.findViewById(R.id.button_download_state_2).getVisibility());
		assertEquals(View.INVISIBLE, list.findViewById(R.id.image_cancel_download).getVisibility());
	}

	@Test
	public void downloadCancelledWhileTheListShowsIsReadyAgainThere() throws Exception {
		IabHelper.setTestPurchase("W101");
		Activity list = openGenre(selectWorkout(startHome("W101")), "endurance");
		GridView grid = (GridView) list.findViewById(R.id.gridview);
		tap(grid, 0);
		// Started on the detail, with its own copy of the workout; the list is back before it ends.
		list.findViewById(R.id.button_download_state_2).performClick();
		list.findViewById(R.id.ibBack).performClick();
		((FragmentActivity) list).getSupportFragmentManager().executePendingTransactions();
		// Logging out cancels every download.
		WorkOutDownloader.getInstance().cancelAll();
		grid = (GridView) list.findViewById(R.id.gridview);
		// getView with no recycled view makes a new row for position 0 from the adapter, so the
		// tap uses the adapter's current workout rather than a view laid out before cancelAll.
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.button_download_state_2).performClick();
		AppStart.runUntil(() -> state("W101") == WorkOutEntity.STATE_DOWNLOADED, 10000);
	}

	@Test
	public void hiddenGenreAndWorkoutShowOnceBought() throws Exception {
		// Without the purchase the bonus genre stays hidden; leaveScreens then closes this run
		// before the app starts again with W401 owned.
		assertFalse(genreIds(selectWorkout(startHome())).contains("bonus"));
		leaveScreens();
		IabHelper.setTestPurchase("W401");
		Activity genres = selectWorkout(startHome("W401"));
		assertTrue(genreIds(genres).contains("bonus"));
		assertShows(openGenre(genres, "bonus"), "Secret Summit");
	}

	@Test
	public void receivedWorkoutsAreListedBySender() throws Exception {
		Jobs.api("create_member", "name", "Rider", "email", "rider@example.com", "password", "pw", "confirm_password", "pw");
		for (String instructor : new String[] { "Anna", "Ben" }) {
			String email = instructor.toLowerCase() + "@example.com";
			Jobs.api("create_member", "name", instructor, "email", email, "password", "pw", "confirm_password", "pw");
			// member_hash from login identifies the instructor in every later call of this loop.
			String hash = Jobs.api("login", "email", email, "password", "pw").getString("member_hash");
			// A class made on the instructor's app: its id is a UUID.
			String uuid = UUID.randomUUID().toString();
			// One row: the UUID as id, genre custom, one 600 s section, which the list later shows
			// as 10:00.
			Jobs.api("save_workout", "member_hash", hash, "uuid", uuid, "csv", "Workout Id,Genre,Workout Title,Section Title,Rpm,"
					+ "Level Resistance,Ride Position,%FTW,Routine Duration\n" + uuid + ",custom," + instructor + "'s class,Warm up,85,LOW,SIT,55,600\n");
			Jobs.api("add_friend", "member_hash", hash, "friends_email", "rider@example.com");
			// Rider is the only friend each instructor has added, so index 0 is Rider's id.
			String riderId = Jobs.api("get_friends", "member_hash", hash).getJSONArray("friends").getJSONObject(0).getString("id");
			Jobs.api("assign_workout", "member_hash", hash, "uuid", uuid, "friends_id", riderId);
		}
		Activity home = startHome();
		Jobs.logIn(home, "rider@example.com", "pw");
		// Waits until both assigned classes have reached the local database before the genres
		// screen is opened.
		AppStart.runUntil(() -> DataController.getInstance().getReceivedWorkoutList("rider@example.com").size() == 2, 10000);

		Activity genres = selectWorkout(home);
		tap((GridView) genres.findViewById(R.id.gridViewGenre), genreIds(genres).indexOf("received"));
		// More than one sender: the received workouts by sender, each with its count.
		assertShows(genres, "Anna", "Ben", "1 workouts");
		Activity list = openGenre(genres, "Ben");
		assertShows(list, "Ben's class", "10:00");
		assertEquals(1, ((GridView) list.findViewById(R.id.gridview)).getCount());
	}

	/** Starts the app and waits for the splash's refresh of the purchases: every master workout priced, owned ones bought. */
	private Activity startHome(final String... owned) throws Exception {
		ActivityController<? extends Activity> home = AppStart.startApp();
		mScreens.add(home);
		// Polls for up to 10 s: every listed workout needs a price, and each id in owned needs
		// purchased == 1.
		AppStart.runUntil(() -> {
			List<WorkOutEntity> workouts = DataController.getInstance().getSimpleRegularWorkoutList();
			for (WorkOutEntity w : workouts) {
				if (w.price == null || (Arrays.asList(owned).contains(w.workoutId) && w.purchased != 1)) {
					return false;
				}
			}
			// The count check keeps an empty list, which passes the loop trivially, from ending
			// the wait early.
			return workouts.size() == 5;
		}, 10000);
		return home.get();
	}

	/** Taps the home screen's "select workout" button. */
	private Activity selectWorkout(Activity home) {
		home.findViewById(R.id.btnSelectWorkout).performClick();
		// next builds the screen that the tap on the button started.
		return next(home);
	}

	private static List<String> genreIds(Activity genres) {
		GridView grid = (GridView) genres.findViewById(R.id.gridViewGenre);
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < grid.getCount(); i++) {
			// Ids are kept in grid order, so indexOf gives the tap position; an id not shown
			// yields -1.
			ids.add(((ItemGenre) grid.getItemAtPosition(i)).getGenreid());
		}
		return ids;
	}

	private Activity openGenre(Activity genres, String genreId) {
		tap((GridView) genres.findViewById(R.id.gridViewGenre), genreIds(genres).indexOf(genreId));
		return next(genres);
	}

	private static void tap(GridView grid, int position) {
		// Passes the laid-out child, its position and its id as a real tap would, then idles so
		// the click's posted work and activity start finish first.
		grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
		idle();
	}

	/** Brings up the screen the last tap started. */
	private Activity next(Activity from) {
		// Robolectric hands out each started intent once, so each tap must be followed by a single
		// call here.
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			ActivityController<? extends Activity> screen = Robolectric
					.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
			mScreens.add(screen);
			return screen.get();
		} catch (ClassNotFoundException e) {
			// A checked exception becomes an assertion failure, so the test fails at this step.
			throw new AssertionError(e);
		}
	}

	private static void assertShows(Activity screen, String... texts) {
		// The screen is described once and every text is searched in it; a miss prints the whole
		// description.
		String shown = AppStart.describe(screen);
		for (String text : texts) {
			assertTrue(text + " not in\n" + shown, shown.contains(text));
		}
	}

	private static int state(String workoutId) {
		// Reads DataController's current state for the id, as the screens and the downloader leave
		// it.
		return DataController.getInstance().getSimpleWorkOut(workoutId).downloadState;
	}

	private static void idle() {
		// Runs the main-looper tasks that are already due, without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
