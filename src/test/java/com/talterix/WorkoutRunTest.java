/*
 * Runs the workout player end to end under Robolectric. Each test starts the app, buys and
 * downloads a workout through its screens, launches it and moves the main looper clock a number of
 * seconds, then reads the values on screen, the media player shadows and the progress the player
 * saves in preferences. Every controller started is kept in screens, so closeScreens can destroy
 * them newest first, both after each test and partway through, to act out the app being closed and
 * started again. setUpDevice prepares the device before each test: purchases, the music library,
 * FileProvider's cache, permissions, the player create listener and the bound MusicService.
 */
package com.talterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.vending.billing.entity.IabHelper;
import com.talterix.ble.BluetoothController;
import com.talterix.ble.common.AggregateData;
import com.talterix.common.DataController;
import com.talterix.common.MusicService;
import com.talterix.common.UserSharedPreferences;
import com.talterix.entity.ItemGenre;
import com.talterix.entity.MusicItem;
import com.talterix.entity.WorkoutHistory;
import com.talterix.ui.MainActivity;
import com.talterix.ui.WorkOutCompleteActivity;
import com.talterix.ui.fragments.workout.WorkOutDetailFragment;
import com.talterix.ui.fragments.workoutcomplete.WorkOutCompleteFragment;
import com.talterix.ui.fragments.workouthistory.WorkoutHistoryDetailFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import stubmedia.MediaLibrary;

/**
 * Running a workout from its downloaded detail (W101, Steady Base: segments of 300, 120, 480, 120,
 * 240 and 240 s): its music from the device's library or its own (W301), the player, a restart in
 * the middle, and the screens it ends on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WorkoutRunTest.ShadowDeviceBitmap.class)
public class WorkoutRunTest {
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * The shadow of each MediaPlayer the app makes, in creation order; it is never cleared within
	 * a test, so index 0 is the first player of the test, even after a restart.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	private Application app;

	/** On a device every bitmap has its own generation id; Robolectric's legacy bitmaps all give 0. */
	@Implements(Bitmap.class)
	public static class ShadowDeviceBitmap extends ShadowLegacyBitmap {
		/**
		 * Shared by all bitmaps in all tests, so ids only grow: the first bitmap gets 1, the next
		 * 2.
		 */
		private static int lastId;
		private final int id = ++lastId;

		@Implementation
		protected int getGenerationId() {
			return id;
		}
	}

	/**
	 * Started once for the whole class, before the first test.
	 */
	@ClassRule
	public static final ExternalResource SERVER = AppStart.server();

	@Before
	public void setUpDevice() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Drops purchases left by an earlier test, so the workout a test buys is the only one
		// owned.
		IabHelper.clearTestPurchases();
		// Provides the playlists, albums and song files that pickMusic and track() use.
		MediaLibrary.install();
		// FileProvider keeps each authority's folders in a static cache; every test here has new folders.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		// The field is private and static, so it is read through reflection with null as the
		// owner.
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
		// The rider allowed the app to read the music and to take photos.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Set before any screen starts, so every player is recorded, including the first.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// The system's part in binding the app's MusicService.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MusicService.class),
				new ComponentName(app, MusicService.class), Robolectric.setupService(MusicService.class).onBind(null));
	}

	@After
	public void closeScreens() {
		// Newest first, so each screen is destroyed before the one that started it.
		for (int i = screens.size() - 1; i >= 0; i--) {
			screens.get(i).pause().stop().destroy();
		}
	}

	@Test
	public void musicIsPickedFromTheDeviceLibrary() throws Exception {
		FragmentActivity screen = downloadedDetail();
		// Row 2 is Album: it lists the two albums in this order, and picking Night Ride stores
		// type 3, album flag 2 and its name for W101.
		assertEquals(Arrays.asList("Night Ride", "Spin Sessions"), pickMusic(screen, 2, "Night Ride"));
		MusicItem music = DataController.getInstance().getWorkoutMusic("W101");
		assertEquals(3, music.getTypeId());
		assertEquals(2, music.getAlbumOrPlaylist());
		assertEquals("Night Ride", music.getMusicName());
		// The pick leaves the workout detail in the container.
		assertTrue(fragment(screen) instanceof WorkOutDetailFragment);

		// Row 1 is Playlist, with one entry; picking it replaces the album with type 2, flag 1 and
		// column id 1.
		assertEquals(Arrays.asList("Workout Mix"), pickMusic(screen, 1, "Workout Mix"));
		music = DataController.getInstance().getWorkoutMusic("W101");
		assertEquals(2, music.getTypeId());
		assertEquals(1, music.getAlbumOrPlaylist());
		assertEquals(1, music.getMusicColumId());
	}

	@Test
	public void playerCountsDownWithMusicPausesResumesAndExits() throws Exception {
		FragmentActivity screen = downloadedDetail();
		pickMusic(screen, 1, "Workout Mix");
		// The segments add up to 1500 s, so after 3 s the workout shows 1497 s (24:57) and the
		// first segment's 300 s shows 297 (04:57).
		launch(screen, 3);
		assertEquals("85 LOW SIT 50 24:57 04:57", shown(screen));
		ShadowMediaPlayer player = players.get(0);
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		// The first track of the picked playlist is the one playing.
		assertEquals(track("tempo_run.ogg"), player.getDataSource());
		// The saved state a restart resumes from: the workout id and both countdowns in seconds.
		assertEquals("W101", UserSharedPreferences.getValue(app, "current_workout", null));
		assertEquals(297, UserSharedPreferences.getValue(app, "current_time", 0));
		assertEquals(1497, UserSharedPreferences.getValue(app, "current_time_counter", 0));

		// Back pauses: 5 s later the music is paused and both timers still show what they showed
		// at the pause.
		screen.findViewById(R.id.ibBack).performClick();
		idle(5);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_pause).getVisibility());
		assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
		assertEquals("85 LOW SIT 50 24:57 04:57", shown(screen));
		// A tap on the root resumes; the timer ticks at once and again a second later, so 24:57
		// becomes 24:55.
		screen.findViewById(R.id.layout_root).performClick();
		idle(1);
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertEquals("85 LOW SIT 50 24:55 04:55", shown(screen));

		// Exit pauses the music while the dialog asks for confirmation.
		screen.findViewById(R.id.ibExit).performClick();
		assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
		// After No and one second the music plays again and the clock is one second lower, at
		// 24:54.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(1);
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertEquals("85 LOW SIT 50 24:54 04:54", shown(screen));
		screen.findViewById(R.id.ibExit).performClick();
		// Yes ends the run: the complete page replaces the player and the saved workout id is
		// removed, so a restart does not resume it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(1);
		assertTrue(fragment(screen) instanceof WorkOutCompleteFragment);
		assertNull(UserSharedPreferences.getValue(app, "current_workout", null));
	}

	@Test
	public void aWorkoutWithItsOwnMusicPlaysItSectionBySection() throws Exception {
		// Alpine Climb (W301, Climbing): three sections of 300 s, each with its track in the music zip it downloads.
		FragmentActivity screen = downloadedDetail("W301", 2);
		// Only one second of riding: the loop then checks each section's track, idling 300 s
		// between them.
		launch(screen, 1);
		for (String song : new String[] { "song_3011", "song_3012", "song_3013" }) {
			// The newest player is the one checked, as a section's track may come on a new player.
			ShadowMediaPlayer player = players.get(players.size() - 1);
			assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
			assertEquals(DataSource.toDataSource(app, Uri.fromFile(new File(app.getFilesDir(), "music/W301/" + song + ".ogg"))),
					player.getDataSource());
			idle(300);
		}
	}

	@Test
	public void aWorkoutLeftRunningGoesOnAfterTheAppRestarts() throws Exception {
		FragmentActivity screen = downloadedDetail();
		pickMusic(screen, 1, "Workout Mix");
		// Six seconds is past the first song, so the playlist is on its second song, index 1.
		launch(screen, 6);
		assertEquals("85 LOW SIT 50 24:54 04:54", shown(screen));
		// Kept for a resume: the segment, its seconds left and the workout's, the song and where it was.
		assertEquals(0, UserSharedPreferences.getValue(app, "current_segment", -1));
		assertEquals(294, UserSharedPreferences.getValue(app, "current_time", 0));
		assertEquals(1494, UserSharedPreferences.getValue(app, "current_time_counter", 0));
		assertEquals(1, UserSharedPreferences.getValue(app, "current_playlist_song_index", 0));
		// Kept to check the position the resumed song plays from.
		int songTime = UserSharedPreferences.getValue(app, "current_song_time", 0);
		// Closes every screen, as when the app is left, and clears the list so @After has nothing
		// left to close.
		closeScreens();
		screens.clear();

		// A new start that finds the saved workout goes straight to its running screen.
		Activity again = started(AppStart.startApp());
		assertTrue(again instanceof WorkOutCompleteActivity);
		// Its timer's first tick comes at once.
		assertEquals("85 LOW SIT 50 24:53 04:53", shown(again));
		// Two more seconds take both timers from 53 s to 51 s.
		idle(2);
		assertEquals("85 LOW SIT 50 24:51 04:51", shown(again));
		// players is not cleared by the restart, so this is the first player the test recorded.
		ShadowMediaPlayer player = players.get(0);
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertEquals(track("cool_down.ogg"), player.getDataSource());
		// The song resumes at the saved position and has played for 2 s since: a saved 1000 ms
		// would now be 3000 ms.
		assertEquals(songTime + 2000, player.getCurrentPositionRaw());
	}

	@Test
	public void segmentsAdvanceWhenTheirTimeRunsOutAndTheLastOneEndsTheWorkout() throws Exception {
		downloadedDetail();
		// A ride left with one second of its first segment to go: its timer's first tick ends the
		// segment, the next one starts the second segment, whose first second it counts.
		Activity screen = resumedAt(0, 1, 1201);
		assertEquals("85 LOW SIT 50 20:00 00:00", shown(screen));
		// The next tick starts segment 1 of 120 s and counts its first second: 119 s (01:59) and
		// 1199 s (19:59).
		idle(1);
		assertEquals("90 MED SIT 60 19:59 01:59", shown(screen));
		assertEquals(1, UserSharedPreferences.getValue(app, "current_segment", 0));
		assertEquals(119, UserSharedPreferences.getValue(app, "current_time", 0));

		// The last segment, index 5, with 1 s left both in it and in the workout: the first tick
		// shows zeros and the next ends the workout.
		FragmentActivity last = (FragmentActivity) resumedAt(5, 1, 1);
		assertEquals("80 LOW SIT 45 00:00 00:00", shown(last));
		idle(1);
		assertTrue(fragment(last) instanceof WorkOutCompleteFragment);
		assertNull(UserSharedPreferences.getValue(app, "current_workout", null));
	}

	@Test
	public void completeScreenTakesUpToFivePhotosDeletesAndSharesThem() throws Exception {
		FragmentActivity screen = downloadedDetail();
		// Two seconds of riding, then quit lands on the complete page with its photo buttons.
		launch(screen, 2);
		quit(screen);
		// Registers an activity that answers the capture intent, so the app has a camera to start.
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "com.example.camera.Capture";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		// The started-for-result list holds every earlier start too.
		while (shadowOf(screen).getNextStartedActivityForResult() != null);
		List<File> photos = new ArrayList<File>();
		for (int i = 0; i < 5; i++) {
			// The first photo comes from the take-photo button and the rest from the add button
			// beside the thumbnails.
			screen.findViewById(i == 0 ? R.id.ibTakePhotoWorkoutComplete : R.id.ibAddImageCapture).performClick();
			ShadowActivity.IntentForResult shot = shadowOf(screen).getNextStartedActivityForResult();
			// The camera writes its photo where the FileProvider Uri points ("photos" is Pictures/).
			Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			// A Uri path of /photos/folder/file becomes Pictures/folder/file under external
			// storage.
			File photo = new File(Environment.getExternalStorageDirectory(), "Pictures" + output.getPath().substring("/photos".length()));
			// A 400x300 JPEG is written where the camera would write, before the result comes
			// back.
			ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", photo);
			photos.add(photo);
			// RESULT_OK with no data: the app reads the photo from the file it chose.
			shadowOf(screen).receiveResult(shot.intent, Activity.RESULT_OK, null);
		}
		// The scroll view's single child holds one thumbnail per photo.
		ViewGroup thumbnails = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.hsvImagesCapture)).getChildAt(0);
		assertEquals(5, thumbnails.getChildCount());
		// A sixth add starts no camera and shows the limit toast instead.
		screen.findViewById(R.id.ibAddImageCapture).performClick();
		assertNull(shadowOf(screen).getNextStartedActivityForResult());
		assertEquals(app.getString(R.string.maximum_number_pictures_taken), ShadowToast.getTextOfLatestToast());

		// The second thumbnail is deleted, and photos drops the same entry, so the expected shares
		// match.
		thumbnails.getChildAt(1).findViewById(R.id.ibDelete).performClick();
		assertEquals(4, thumbnails.getChildCount());
		photos.remove(1);
		screen.findViewById(R.id.ibSharePictureWorkoutComplete).performClick();
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		List<Uri> shared = new ArrayList<Uri>();
		// The four photos left, in the order taken, as FileProvider content Uris: the photos path,
		// the encoded folder name and the file name.
		for (File photo : photos) {
			shared.add(Uri.parse("content://com.bitygym.icgtraining.fileprovider/photos/"
					+ Uri.encode(photo.getParentFile().getName()) + "/" + photo.getName()));
		}
		assertEquals(shared, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

		// Exit goes back to the main screen and keeps a history entry named after the workout,
		// with the photos' folder as its album.
		screen.findViewById(R.id.ibExit).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		WorkoutHistory history = DataController.getInstance().getAllWorkoutHistory().get(0);
		assertEquals("Steady Base", history.getName());
		assertEquals(photos.get(0).getParent(), history.getAlbumPath());
	}

	@Test
	public void aRideWithDistanceEndsOnItsHistoryDetail() throws Exception {
		FragmentActivity screen = downloadedDetail();
		launch(screen, 1);
		// The bike's totals, 12.5 km then 13.7 km, as frames through the app's BLE decoder.
		for (float km : new float[] { 12.5f, 13.7f }) {
			// Each frame goes through BluetoothController, as if the bike had sent it.
			AggregateData totals = new AggregateData();
			totals.setDistance(km);
			BluetoothController.getInstance().sendIcgAggregatedStreamDataToSelf(totals);
		}
		// A ride with distance ends on the history detail, which shows the difference between the
		// totals: 13.7 - 12.5 = 1.2 km, stored the same in the history.
		quit(screen);
		assertTrue(fragment(screen) instanceof WorkoutHistoryDetailFragment);
		assertEquals("1.2", ((TextView) screen.findViewById(R.id.tvKilometers)).getText().toString());
		assertEquals(1.2f, DataController.getInstance().getAllWorkoutHistory().get(0).getKilometers(), 0.01f);
	}

	@Test
	public void aTapOnTheRunningWorkoutLeavesItRunningAndPauseStillPauses() throws Exception {
		FragmentActivity screen = downloadedDetail();
		launch(screen, 1);
		// One second after launch the clock shows 24:59; a tap and one second give 24:58, with no
		// extra tick like the one after a resume.
		screen.findViewById(R.id.layout_root).performClick();
		idle(1);
		assertEquals("85 LOW SIT 50 24:58 04:58", shown(screen));
		// Back still pauses: 2 s later the clock has not moved from 24:58.
		screen.findViewById(R.id.ibBack).performClick();
		idle(2);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_pause).getVisibility());
		assertEquals("85 LOW SIT 50 24:58 04:58", shown(screen));
	}

	@Test
	public void theMusicServiceIsLetGoWhenTheWorkoutScreenCloses() throws Exception {
		launch(downloadedDetail(), 6);
		// After the screens close, the app holds no connection to MusicService.
		closeScreens();
		screens.clear();
		assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
	}

	@Test
	public void anAlbumPickedOnAScreenTheSystemRecreatedIsTheWorkoutsMusic() throws Exception {
		FragmentActivity screen = downloadedList();
		// Opens the music picker, then its Album row.
		screen.findViewById(R.id.image_music).performClick();
		idle(0);
		clickItem(screen.findViewById(R.id.listView), 2);
		idle(0);
		// The system makes the album list anew, e.g. on rotation; Night Ride is its first album.
		FragmentActivity again = (FragmentActivity) screens.get(screens.size() - 1).recreate().get();
		// Row 0 of the recreated album list is Night Ride, and the pick on the new activity must
		// still be stored for W101.
		clickItem(again.findViewById(R.id.listView), 0);
		idle(0);
		assertEquals("Night Ride", DataController.getInstance().getWorkoutMusic("W101").getMusicName());
	}

	@Test
	public void aPhotoTakenWhileTheSystemRecreatesTheCompleteScreenIsKept() throws Exception {
		// A camera activity with a capture filter in the DEFAULT category, which implicit activity
		// starts need.
		ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
		IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		capture.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);
		FragmentActivity screen = downloadedList();
		launch(screen, 1);
		// One second of riding, then quit to the complete page.
		quit(screen);
		while (shadowOf(screen).getNextStartedActivityForResult() != null);
		screen.findViewById(R.id.ibTakePhotoWorkoutComplete).performClick();
		Intent shot = shadowOf(screen).getNextStartedActivityForResult().intent;
		// The screen is made anew while the camera is out, so the result goes to the new activity.
		Activity again = screens.get(screens.size() - 1).recreate().get();
		Uri output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File photo = new File(Environment.getExternalStorageDirectory(), "Pictures" + output.getPath().substring("/photos".length()));
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		shadowOf(again).receiveResult(shot, Activity.RESULT_OK, null);
		// The photo shows as one thumbnail on the recreated screen.
		assertEquals(1, ((ViewGroup) ((ViewGroup) again.findViewById(R.id.hsvImagesCapture)).getChildAt(0)).getChildCount());
		again.findViewById(R.id.ibExit).performClick();
	}

	@Test
	public void theCompleteScreenOfAResumedWorkoutOutlivesARecreation() throws Exception {
		downloadedDetail();
		// Resumed with all of the first segment left, 300 s of 300 and 1500 s in all, then quit at
		// once.
		FragmentActivity screen = (FragmentActivity) resumedAt(0, 300, 1500);
		quit(screen);
		// The system makes the screen anew, e.g. on rotation, with the ended player in its back stack.
		FragmentActivity again = (FragmentActivity) screens.get(screens.size() - 1).recreate().get();
		assertTrue(fragment(again) instanceof WorkOutCompleteFragment);
	}

	@Test
	public void afterAResumedSongTheNextOneStartsAtItsBeginning() throws Exception {
		FragmentActivity screen = downloadedDetail();
		pickMusic(screen, 1, "Workout Mix");
		launch(screen, 6);
		// At least one second into its song when the app closes, so the resume starts partway
		// through the song.
		int songTime = UserSharedPreferences.getValue(app, "current_song_time", 0);
		assertTrue(songTime >= 1000);
		closeScreens();
		screens.clear();
		started(AppStart.startApp());
		ShadowMediaPlayer player = players.get(0);
		assertEquals(track("cool_down.ogg"), player.getDataSource());
		// cool_down.ogg (5 s) goes on from songTime; the playlist then turns to tempo_run.ogg.
		while (player.getDataSource().equals(track("cool_down.ogg"))) {
			idle(1);
		}
		assertEquals(track("tempo_run.ogg"), player.getDataSource());
		// It began within the last second.
		assertTrue(player.getCurrentPositionRaw() < 1000);
	}

	@Test
	public void aSlowlyPreparedTrackOfTheWorkoutsOwnMusicStartsOnceReady() throws Exception {
		FragmentActivity screen = downloadedDetail("W301", 2);
		// Each track takes 0.5 s to prepare, and the player refuses a call its state does not allow.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 500));
		// ASSERT makes a call in a wrong state fail the test; it applies to the players made so
		// far.
		for (ShadowMediaPlayer player : players) {
			player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
		}
		// The second section's track follows the first one's after 300 s.
		launch(screen, 301);
		ShadowMediaPlayer player = players.get(players.size() - 1);
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertEquals(DataSource.toDataSource(app, Uri.fromFile(new File(app.getFilesDir(), "music/W301/song_3012.ogg"))),
				player.getDataSource());
	}

	/** From the app's start: home, the workout genres, Endurance, Steady Base (W101, bought), downloaded by its button. */
	private FragmentActivity downloadedDetail() throws Exception {
		// The first workout of genre 0, Steady Base.
		return downloadedDetail("W101", 0);
	}

	/** From the app's start: home, the workout genres, the genre at its place, its first workout (bought), downloaded. */
	private FragmentActivity downloadedDetail(String workoutId, int genre) throws Exception {
		// Marked as bought before the app starts, so the splash's refresh of purchases sees it.
		IabHelper.setTestPurchase(workoutId);
		Activity home = started(AppStart.startApp());
		// The splash's refresh of the purchases makes the bought workout ready to download.
		AppStart.runUntil(() -> DataController.getInstance().getWorkOut(workoutId) != null
				&& DataController.getInstance().getWorkOut(workoutId).downloadState == 2, 10000);
		home.findViewById(R.id.btnSelectWorkout).performClick();
		Activity genres = next(home);
		clickItem(genres.findViewById(R.id.gridViewGenre), genre);
		FragmentActivity list = (FragmentActivity) next(genres);
		// The genre's first workout; its detail opens inside the same list screen.
		clickItem(list.findViewById(R.id.gridview), 0);
		idle(0);
		list.findViewById(R.id.button_download_state_2).performClick();
		// Two seconds let the download start, then the wait is for state 4 before the screen is
		// returned.
		idle(2);
		AppStart.runUntil(() -> DataController.getInstance().getWorkOut(workoutId).downloadState == 4, 10000);
		return list;
	}

	/**
	 * W101 downloaded, then its detail from the genres screen's downloaded workouts, a screen that keeps its
	 * fragments when the system makes it anew.
	 */
	private FragmentActivity downloadedList() throws Exception {
		downloadedDetail();
		// Index 0 is home, 1 the genres screen, 2 the list that downloadedDetail opened.
		Activity genres = screens.get(1).get();
		AdapterView<?> grid = (AdapterView<?>) genres.findViewById(R.id.gridViewGenre);
		int downloaded = 0;
		// Walks the grid until the genre id is downloaded.
		while (!"downloaded".equals(((ItemGenre) grid.getItemAtPosition(downloaded)).getGenreid())) {
			downloaded++;
		}
		clickItem(grid, downloaded);
		FragmentActivity list = (FragmentActivity) next(genres);
		clickItem(list.findViewById(R.id.gridview), 0);
		idle(0);
		return list;
	}

	/** The detail's music note, then its Playlist (row 1) or Album (row 2): picks name, returns the names listed. */
	private static List<String> pickMusic(FragmentActivity screen, int row, String name) {
		screen.findViewById(R.id.image_music).performClick();
		idle(0);
		// Row 1 or 2 swaps the list's contents in place, so the same list view is read again after
		// the click.
		clickItem(screen.findViewById(R.id.listView), row);
		idle(0);
		AdapterView<?> list = (AdapterView<?>) screen.findViewById(R.id.listView);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			names.add(((MusicItem) list.getItemAtPosition(i)).getMusicName());
		}
		// Clicks the position of the name in the list just read.
		clickItem(list, names.indexOf(name));
		idle(0);
		return names;
	}

	/** The detail's start bar, then the workout runs for some seconds. */
	private static void launch(FragmentActivity screen, int seconds) {
		// The start bar launches the player, and the time then passes on the looper clock.
		screen.findViewById(R.id.layout_workout_state).performClick();
		idle(seconds);
	}

	/** The exit button, and yes to quitting. */
	private static void quit(FragmentActivity screen) {
		screen.findViewById(R.id.ibExit).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
	}

	/** The screens closed, the app started again with W101 (bought) left running at a segment, its seconds left and the workout's. */
	private Activity resumedAt(int segment, int segmentLeft, int workoutLeft) throws Exception {
		// Closes what is open, so the next start runs as a new launch.
		closeScreens();
		screens.clear();
		// The keys the player saves while running; a start that finds current_workout set resumes
		// from them.
		UserSharedPreferences.setValue(app, "current_workout", "W101");
		UserSharedPreferences.setValue(app, "current_segment", segment);
		UserSharedPreferences.setValue(app, "current_time", segmentLeft);
		UserSharedPreferences.setValue(app, "current_time_counter", workoutLeft);
		return started(AppStart.startApp());
	}

	/** The launch screen's rpm, resistance, position and %FTP, the time left in the workout and in the segment. */
	private static String shown(Activity screen) {
		StringBuilder out = new StringBuilder();
		// Four values, each followed by a space, e.g. 85 LOW SIT 50, then each timer's minute and
		// second texts joined; trim drops the last space.
		for (int item : new int[] { R.id.layout_rpm, R.id.layout_resistance, R.id.layout_position, R.id.layout_ftw }) {
			out.append(((TextView) screen.findViewById(item).findViewById(R.id.textview_content)).getText()).append(' ');
		}
		for (int item : new int[] { R.id.layout_time, R.id.layout_selection }) {
			View timer = screen.findViewById(item);
			out.append(((TextView) timer.findViewById(R.id.textview_min)).getText())
					.append(((TextView) timer.findViewById(R.id.textview_sec)).getText()).append(' ');
		}
		return out.toString().trim();
	}

	private DataSource track(String name) {
		// The library's songs are in the public Music folder; the DataSource built here is
		// compared for equality with the one the player was given.
		return DataSource.toDataSource(app, Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), name)));
	}

	private static android.support.v4.app.Fragment fragment(FragmentActivity screen) {
		return screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	private static void clickItem(View view, int position) {
		AdapterView<?> list = (AdapterView<?>) view;
		// Builds the row's view first, so a listener that reads the clicked view gets one; the
		// position is also passed as the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private static void idle(int seconds) {
		// Moves the main looper clock and runs every task that falls due on the way; 0 runs only
		// what is due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private Activity started(ActivityController<? extends Activity> screen) {
		// Records the controller for closeScreens.
		screens.add(screen);
		return screen.get();
	}

	/** The screen from started last, brought up. */
	private Activity next(Activity from) throws Exception {
		// The latest intent started from the given screen, whose named activity is run through
		// setup.
		Intent intent = shadowOf(from).getNextStartedActivity();
		return started(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup());
	}
}
