package com.talterix.ui.fragments.instructor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obvetor.ui.HorizontalPicker;
import com.talterix.AppStart;
import com.talterix.Jobs;
import com.talterix.R;
import com.talterix.common.DataController;
import com.talterix.common.WorkoutCSVParser;
import com.talterix.entity.SectionEntity;
import com.talterix.entity.TrackingEntity;
import com.talterix.entity.WorkOutEntity;
import com.talterix.ui.InstructorActivity;
import com.talterix.ui.widgets.musicpicker.MusicPicker;
import com.talterix.volley.RequestInterface;
import com.talterix.volley.RequestManager;
import com.talterix.volley.request.GetWorkoutCustomRequest;
import com.talterix.volley.request.SaveWorkoutRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import stubmedia.MediaLibrary;
import stubserver.StubServer;

/**
 * The instructor's jobs from the home screen's instructor button, logged in, against the server
 * stand-in: my classes, building a class (sections, segments, section music), save, edit, delete,
 * and save/delete kept while the server can't be reached.
 */
@RunWith(RobolectricTestRunner.class)
public class InstructorJobsTest {
	/** A class as the app writes it: the first section shares the class's row, the first segment its section's. */
	private static final String CSV = "\"Workout Id\",\"User Id\",\"Genre\",\"Workout Duration\",\"Workout Title\",\"Description\","
			+ "\"Section Prefix\",\"Section Title\",\"New Song Id\",\"New Song Title\",\"New Song Artist\",\"New Song Bpm\",\"New VO Id\","
			+ "\"Rpm\",\"Level Resistance\",\"Ride Position\",\"%FTW\",\"Routine Duration\"\n"
			+ "\"c1\",\"\",\"custom\",\"150\",\"Sprint Club\",\"Short\",\"Track 1\",\"GO\",\"m1\",\"Climb.mp3\",\"\",\"0\",\"\",\"100\",\"HIGH\",\"STAND\",\"95\",\"90\"\n"
			+ ",,,,,,\"\",\"EASE\",\"\",\"\",\"\",\"\",\"\",\"80\",\"LOW\",\"SIT\",\"50\",\"60\"\n";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A new address for each test, because the server is shared across the class and an address
	 * can sign up only once.
	 */
	private final String email = "coach" + System.nanoTime() + "@example.com";
	private Activity home;

	@ClassRule
	public static final ExternalResource SERVER = AppStart.server();

	/** The app started and a new member signed up from the home screen's drawer. */
	@Before
	public void signUp() throws Exception {
		home = AppStart.startApp().get();
		Jobs.signUp(home, "Coach", email, "secret1");
	}

	@Test
	public void myClassesListTheMembersClassesAfterTheAddTile() throws Exception {
		// Saved straight through a request, not the screens, as if from another install.
		send(new SaveWorkoutRequest(app, "c1", CSV)); // saved on the member's other install
		// A second start; its sync is what brings the class in.
		Activity screen = openMyClasses(AppStart.startApp().get());

		// The next start's sync brought the class (get_workouts); master workouts are not listed.
		GridView grid = screen.findViewById(R.id.gridview);
		// The add tile at 0, plus the one class.
		assertEquals(2, grid.getAdapter().getCount());
		tapTile(screen, 1);
		assertEquals("Short", text(screen, R.id.textview_content));
		// The CSV's 150 s shows as 02:30.
		assertEquals("02:30 min", text(screen, R.id.textview_workout_duration));
		tap(screen, R.id.ibBack);
		tapTile(screen, 0);
		assertEquals(screen.getString(R.string.instructor_build_workout_text_build_workout), text(screen, R.id.textView_build_workout));
	}

	@Test
	public void buildClassWithSectionsSegmentsAndMusicThenSave() throws Exception {
		MediaLibrary.install();
		// Granted up front, so "add song" opens the picker without the permission screen.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		Activity screen = openMyClasses(home);
		tapTile(screen, 0);
		tap(screen, R.id.layout_next);
		assertEquals(screen.getString(R.string.instructor_build_workout_valid_workout_name), ShadowToast.getTextOfLatestToast());
		type(screen, R.id.editText_workout_name, "Hill Day");
		tap(screen, R.id.layout_next);
		assertEquals(screen.getString(R.string.instructor_build_workout_valid_workout_description), ShadowToast.getTextOfLatestToast());
		type(screen, R.id.editText_workout_description, "Two climbs");
		tap(screen, R.id.layout_build_workout);

		// First section: a song picked from the media library (Cool Down, first by title); its segment starts at the song's
		// 5 s and is lengthened to the 30 s a segment needs.
		type(screen, R.id.editText_section_name, "warm up");
		tap(screen, R.id.layout_add_song);
		pickFirstSong(screen);
		tap(screen, R.id.layout_add_routine);
		// Each tap raises rpm by 1 from 80: 80 + 10 = 90, as saved below.
		for (int i = 0; i < 10; i++) {
			tap(screen.findViewById(R.id.layout_rpm).findViewById(R.id.view_right_arrow));
		}
		drag(screen, R.id.layout_ftw, 80);
		// The time starts at the song's 5 s: 5 + 25 = 30 s.
		drag(screen, R.id.layout_time, 25);
		tap(screen, R.id.layout_save);

		// Second section: 60 s, then 45 s at a higher resistance; then the first row is dragged onto the second.
		((EditText) section(screen, 1).findViewById(R.id.editText_section_name)).setText("intervals");
		tap(section(screen, 1).findViewById(R.id.layout_add_routine));
		drag(screen, R.id.layout_time, 60);
		tap(screen, R.id.layout_save);
		tap(section(screen, 1).findViewById(R.id.layout_add_routine));
		// One step up from the default MED is HIGH.
		tap(screen.findViewById(R.id.layout_resistance).findViewById(R.id.view_right_arrow));
		drag(screen, R.id.layout_time, 45);
		tap(screen, R.id.layout_save);
		screen.findViewById(R.id.scrollView).scrollBy(0, 1000); // the member scrolls down to the rows
		ViewGroup rows = section(screen, 1).findViewById(R.id.layout_list_routine);
		// Dropping the first row (60 s MED) onto the second (45 s HIGH) swaps them, as the
		// server's order below shows.
		dragRow(rows.getChildAt(0), rows.getChildAt(1));
		tap(screen, R.id.layout_save_finish);
		AlertDialog notMatched = ShadowAlertDialog.getLatestAlertDialog(); // 30 s of routines to a 5 s song: saved anyway
		// The section's name is filled in upper case.
		assertEquals(screen.getString(R.string.the_routines_are_not_match_the_music).replace("{0}", "WARM UP"), shadowOf(notMatched).getMessage());
		tap(notMatched.getButton(AlertDialog.BUTTON_POSITIVE));

		// Back before saving asks to discard the unsaved class.
		tap(screen, R.id.ibBack);
		AlertDialog notSaved = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.the_workout_will_not_saved_confirm_2), shadowOf(notSaved).getMessage());
		// Negative keeps the class open, so it can be saved with next.
		tap(notSaved.getButton(AlertDialog.BUTTON_NEGATIVE));
		tap(screen, R.id.layout_next);

		// Its detail: 2:15 in all, 30 s at level 3 (81 %), 105 s at level 1.
		assertEquals("02:15 min", text(screen, R.id.textview_workout_duration));
		assertEquals("00:30", text(screen, R.id.textview_time_level3));
		assertEquals("01:45", text(screen, R.id.textview_time_level1));
		tap(screen, R.id.ibBack);
		// The add tile, plus the new class.
		assertEquals(2, ((GridView) screen.findViewById(R.id.gridview)).getAdapter().getCount());

		// The server holds it as another install reads it.
		AppStart.runUntil(() -> serverClasses().size() == 1, 10000);
		WorkOutEntity saved = serverClasses().get(0);
		assertEquals("Hill Day", saved.title);
		SectionEntity warmUp = saved.sections.get(0);
		assertEquals("WARM UP", warmUp.title);
		assertEquals("cool_down.ogg", warmUp.musicEmbedded.title);
		// rpm 90 from the ten taps, 81 % from the FTW drag, and 30 s.
		assertEquals(Arrays.asList(90, 81, 30), Arrays.asList(warmUp.segments.get(0).rpm, warmUp.segments.get(0).ftw, warmUp.segments.get(0).time));
		SectionEntity intervals = saved.sections.get(1);
		assertEquals("INTERVALS", intervals.title);
		assertEquals(Arrays.asList("HIGH", 45, "MED", 60), Arrays.asList(intervals.segments.get(0).resistance,
				intervals.segments.get(0).time, intervals.segments.get(1).resistance, intervals.segments.get(1).time));
	}

	@Test
	public void heldArrowsAndDraggedRowsStopWhenTheirGestureEnds() {
		Activity screen = openMyClasses(home);
		tapTile(screen, 0);
		type(screen, R.id.editText_workout_name, "Hill Day");
		type(screen, R.id.editText_workout_description, "Two climbs");
		tap(screen, R.id.layout_build_workout);

		// An rpm arrow held until the system cancels its gesture steps no further.
		type(screen, R.id.editText_section_name, "climb");
		tap(screen, R.id.layout_add_routine);
		View arrow = screen.findViewById(R.id.layout_rpm).findViewById(R.id.view_right_arrow);
		arrow.performLongClick();
		// The cancel must stop the repeat. Otherwise the 2 s of idle time below would step the
		// picker further.
		arrow.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The index is unchanged by the idle time after the cancel.
		assertEquals(60, ((HorizontalPicker) screen.findViewById(R.id.layout_rpm).findViewById(R.id.picker)).getSelectedIndex());
		drag(screen, R.id.layout_time, 40);
		tap(screen, R.id.layout_save);

		// Another app's drag over the row is let pass; a long press from the keyboard (no touch-down) drags the row to the
		// save bar, where the sections scroll, and the cancelled drag shows the row again and stops the scrolling.
		View row = ((ViewGroup) screen.findViewById(R.id.layout_list_routine)).getChildAt(0);
		View saveBar = screen.findViewById(R.id.layout_save_finish);
		ScrollView sections = screen.findViewById(R.id.scrollView);
		// With no local state, the drag looks like another app's, and the row must ignore every
		// step of it.
		for (int action : new int[] { DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP,
				DragEvent.ACTION_DRAG_ENDED }) {
			dragEvent(action, row, null);
		}
		// No ACTION_DOWN comes first, as with a long press from the keyboard.
		row.performLongClick();
		dragEvent(DragEvent.ACTION_DRAG_STARTED, row, row);
		dragEvent(DragEvent.ACTION_DRAG_LOCATION, saveBar, row);
		// A drag held over the save bar must already have scrolled the sections.
		int scrolled = sections.getScrollY();
		dragEvent(DragEvent.ACTION_DRAG_ENDED, saveBar, row);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The scroll stops after the drag ends (unchanged after 100 ms), and the row is fully
		// shown again (alpha 1).
		assertEquals(Arrays.asList(true, scrolled, 1f), Arrays.asList(scrolled > 0, sections.getScrollY(), row.getAlpha()));
	}

	@Test
	public void editAClassAndSaveAgain() throws Exception {
		Activity screen = openMyClasses(home);
		buildClass(screen, "Base Ride");
		tap(screen, R.id.ibBack);
		tapTile(screen, 1);
		tap(screen, R.id.button_download_state);
		tap(screen, R.id.layout_build_workout);
		type(screen, R.id.editText_section_name, "tempo");
		// Tapping the existing segment opens it for editing; the rpm goes 80 + 5 = 85.
		tap(((ViewGroup) screen.findViewById(R.id.layout_list_routine)).getChildAt(0));
		for (int i = 0; i < 5; i++) {
			tap(screen.findViewById(R.id.layout_rpm).findViewById(R.id.view_right_arrow));
		}
		tap(screen, R.id.layout_save);
		tap(screen, R.id.layout_save_finish);
		tap(screen, R.id.layout_next);

		AppStart.runUntil(() -> serverClasses().get(0).sections.get(0).title.equals("TEMPO"), 10000);
		// Saving again replaces the class; it doesn't add a second one.
		assertEquals(1, serverClasses().size());
		assertEquals(85, serverClasses().get(0).sections.get(0).segments.get(0).rpm);
		// The local copy carries the edit too.
		assertEquals("TEMPO", DataController.getInstance().getWorkOut(serverClasses().get(0).workoutId).sections.get(0).title);
	}

	@Test
	public void deleteAClass() throws Exception {
		Activity screen = openMyClasses(home);
		buildClass(screen, "Base Ride");
		AppStart.runUntil(() -> serverClasses().size() == 1, 10000);
		tap(screen, R.id.ibBack);
		tapTile(screen, 1);
		tap(screen, R.id.image_trash);
		tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));

		// Only the add tile is left.
		assertEquals(1, ((GridView) screen.findViewById(R.id.gridview)).getAdapter().getCount());
		AppStart.runUntil(() -> serverClasses().isEmpty(), 10000);
	}

	@Test
	public void saveAndDeleteWhileOfflineAreSentOnTheNextStart() throws Exception {
		Activity screen = openMyClasses(home);
		buildClass(screen, "Old Ride");
		AppStart.runUntil(() -> serverClasses().size() == 1, 10000);
		String oldRide = serverClasses().get(0).workoutId;
		// While offline, the delete and the save are kept as tracking entries.
		StubServer.goOffline();
		try {
			tap(screen, R.id.ibBack);
			tapTile(screen, 1);
			tap(screen, R.id.image_trash);
			tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
			buildClass(screen, "New Ride");
			// Two entries: the delete of the old class and the save of the new one.
			AppStart.runUntil(() -> DataController.getInstance().getAllTracking(email).size() == 2, 10000);
		} finally {
			// The server is started again even if the test fails, since later tests share it.
			StubServer.start();
		}
		for (TrackingEntity kept : DataController.getInstance().getAllTracking(email)) {
			assertEquals(kept.objectId.equals(oldRide) ? TrackingEntity.ACTION_TYPE_DELETE_WORKOUT : TrackingEntity.ACTION_TYPE_SAVE_WORKOUT,
					kept.actionType);
		}

		// The next start sends the kept entries; this waits up to 20 s for all of them to go.
		AppStart.startApp();
		AppStart.runUntil(() -> DataController.getInstance().getAllTracking(email).isEmpty(), 20000);
		// The delete was sent as well as the save, so only the new class remains.
		assertEquals("New Ride", serverClasses().get(0).title);
		assertEquals(1, serverClasses().size());
	}

	@Test
	public void classCsvIsWrittenAsItIsRead() {
		WorkoutCSVParser.parserCSVAndSaveToDatabase(app, "Coach", email, CSV, "2024-05-01 10:00:00", 1, 1);
		// Parsing and writing back must give the same text, character for character.
		assertEquals(CSV, WorkoutCSVParser.writeToString(Arrays.asList(DataController.getInstance().getWorkOut("c1"))));
	}

	@Test
	public void addSongAsksToReadMusicAndOpensThePickerOnceAllowed() throws Exception {
		Activity screen = openMyClasses(home);
		tapTile(screen, 0);
		type(screen, R.id.editText_workout_name, "Hill Day");
		type(screen, R.id.editText_workout_description, "Two climbs");
		tap(screen, R.id.layout_build_workout);
		// Refused, the member is told why; allowed, the song picker opens.
		tap(screen, R.id.layout_add_song);
		answerReadMusic(screen, PackageManager.PERMISSION_DENIED);
		assertTrue(AppStart.describe(screen).contains(screen.getString(R.string.need_access_to_the_external_storage_to_load_music)));
		tap(screen, R.id.layout_add_song);
		answerReadMusic(screen, PackageManager.PERMISSION_GRANTED);
		assertEquals(Intent.ACTION_PICK, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());

		// Asked again, but the section form has made way for a segment's when the refusal comes.
		type(screen, R.id.editText_section_name, "warm up");
		tap(screen, R.id.layout_add_song);
		tap(screen, R.id.layout_add_routine);
		// The refusal comes after the section form made way for the segment form, and the segment
		// form must stay.
		answerReadMusic(screen, PackageManager.PERMISSION_DENIED);
		assertTrue(screen.findViewById(R.id.layout_time).isShown());
	}

	/** The home screen's instructor button. */
	private static Activity openMyClasses(Activity home) {
		home.findViewById(R.id.ibInstructorMode).performClick();
		return Robolectric.buildActivity(InstructorActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
	}

	/** Builds a class of one section with one 40 s segment and saves it; its detail is then shown. */
	private static void buildClass(Activity screen, String name) {
		tapTile(screen, 0);
		type(screen, R.id.editText_workout_name, name);
		type(screen, R.id.editText_workout_description, "Steady");
		tap(screen, R.id.layout_build_workout);
		type(screen, R.id.editText_section_name, "base");
		tap(screen, R.id.layout_add_routine);
		drag(screen, R.id.layout_time, 40);
		tap(screen, R.id.layout_save);
		tap(screen, R.id.layout_save_finish);
		tap(screen, R.id.layout_next);
	}

	/** The system's permission screen, opened by the last request to read music, answered. */
	private static void answerReadMusic(Activity screen, int answer) {
		// The permission request is an activity started for a result; the names extra must hold
		// only READ_EXTERNAL_STORAGE.
		ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE),
				Arrays.asList(asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
		// The results come back in the order of the names asked for.
		shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK,
				new Intent(asked.intent).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { answer }));
		idle();
	}

	private static View section(Activity screen, int index) {
		return ((ViewGroup) screen.findViewById(R.id.layout_content_scrollView)).getChildAt(index);
	}

	private static void tapTile(Activity screen, int position) {
		((GridView) screen.findViewById(R.id.gridview)).performItemClick(null, position, 0);
		idle();
	}

	private static void tap(Activity screen, int id) {
		tap(screen.findViewById(id));
	}

	private static void tap(View view) {
		view.performClick();
		idle();
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Drags a segment row's picker strip by some values (to the left: higher). */
	private static void drag(Activity screen, int row, int values) {
		View picker = screen.findViewById(row).findViewById(R.id.picker);
		// Each value is 64 dp, from a start at x 160. At density 1, 40 values gives x = 160 − 2560
		// = −2400.
		float x = 160 - values * 64 * picker.getResources().getDisplayMetrics().density;
		long t = SystemClock.uptimeMillis();
		// One gesture: down, move and up share the down time t and are 10 ms apart.
		picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 10, 0));
		picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, 10, 0));
		picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, 10, 0));
	}

	/** A long press on a row, then the system's drag events (to the window) as it is moved onto another row and dropped. */
	private static void dragRow(View row, View onto) {
		// Unlike the keyboard case, the long press comes after a touch-down.
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
		row.performLongClick();
		int[] at = new int[2];
		onto.getLocationInWindow(at);
		for (int action : new int[] { DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP,
				DragEvent.ACTION_DRAG_ENDED }) {
			// Each event goes to the root, 10 px inside the target row; the local state marks it
			// as this row's drag.
			row.getRootView().dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(at[0] + 10)
					.setY(at[1] + 10).setLocalState(row).build());
		}
		idle();
	}

	/** The system's drag event of one action (to the window) at a view's middle, carrying the dragged row, if any. */
	private static void dragEvent(int action, View at, View row) {
		int[] xy = new int[2];
		at.getLocationInWindow(xy);
		at.getRootView().dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(xy[0] + at.getWidth() / 2f)
				.setY(xy[1] + at.getHeight() / 2f).setLocalState(row).build());
		idle();
	}

	/** The system's part of ACTION_PICK: the activity that answers it is started and its result comes back. */
	private void pickFirstSong(Activity screen) {
		ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		// With its MIME type set, the intent resolves to the picker activity. An intent that
		// resolves to nothing throws here.
		Intent resolved = new Intent(pick.intent).setDataAndType(pick.intent.getData(), pick.intent.resolveType(app));
		resolved.setClassName(app, app.getPackageManager().resolveActivity(resolved, 0).activityInfo.name);
		Activity picker = Robolectric.buildActivity(MusicPicker.class, resolved).setup().get();
		ListView songs = picker.findViewById(android.R.id.list);
		// The first song, Cool Down, is the first by title.
		songs.performItemClick(null, 0, songs.getAdapter().getItemId(0));
		// The picker's result goes back to the class screen as the system would deliver it.
		shadowOf(screen).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		idle();
	}

	/** The member's classes as the server hands them to any install (get_workouts). */
	private List<WorkOutEntity> serverClasses() throws Exception {
		// Each class the member created is one entry with its own CSV.
		JSONArray created = new JSONObject(send(new GetWorkoutCustomRequest(app))).getJSONObject("workouts").getJSONArray("created");
		List<WorkOutEntity> classes = new ArrayList<>();
		for (int i = 0; i < created.length(); i++) {
			classes.addAll(WorkoutCSVParser.readFromString(created.getJSONObject(i).getString("csv")));
		}
		return classes;
	}

	private static String send(RequestInterface<String, ?> request) throws Exception {
		BlockingQueue<Object> replies = new LinkedBlockingQueue<>();
		// Runs on the background queue. A success and an error both land in replies.
		RequestManager.queue().useBackgroundQueue().addRequest(request, replies::add, replies::add).start();
		AppStart.runUntil(() -> !replies.isEmpty(), 10000);
		// An error reply is not a String, so this cast fails the test.
		return (String) replies.poll();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
