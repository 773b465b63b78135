/*
 * Runs a host app with the com.sysabex SDK under Robolectric and prints each job's result while
 * also asserting it. Before each test, setup grants permissions and writes the host's version and
 * project id into its package info; the JVM crash handler is put back after each test.
 * withCompanion installs a package under the companion's name and binds its service, so every SDK
 * call can be checked through the codes and last payloads that service keeps. withoutCompanion and
 * screensResumedAndStacked each run the SDK in a sandbox of its own so its static state starts
 * fresh, while helpers covers the timer, file and date utilities.
 */
package example;

import static android.Manifest.permission.GET_TASKS;
import static android.Manifest.permission.SYSTEM_ALERT_WINDOW;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysabex.common.models.ActivationMode;
import com.sysabex.common.models.LockingMode;
import com.sysabex.common.utils.FileUtility;
import com.sysabex.common.utils.StringUtils;
import com.sysabex.common.utils.TransactCode;
import com.sysabex.identity.services.SysabexService;
import com.sysabex.sdk.Sysabex;
import com.sysabex.sdk.utility.ActivityTracker;
import com.sysabex.sdk.utility.LockScreen;
import com.sysabex.sdk.utility.Logger;
import com.sysabex.sdk.utility.UberTimer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * A host app using the com.sysabex SDK, in Robolectric. With the stand-in companion app installed
 * it starts the SDK for its application and prints what each job delivered to the companion;
 * without the companion the app is locked. The package is not com.sysabex, whose own screens and
 * stack frames the SDK leaves out of tracking and crash reports.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SysabexExample {
	/**
	 * withCompanion installs a package under this name and binds the service's component under it;
	 * withoutCompanion installs neither.
	 */
	private static final String COMPANION = "com.sysabex.identity";

	/** A host screen: one button filling the window. */
	public static class HostActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The button is the whole content view, so onButton's centre point falls on it.
			Button button = new Button(this);
			button.setText("Start ride");
			setContentView(button);
		}
	}

	private Application app;
	/**
	 * The JVM default handler saved before each test, because withCompanion replaces it.
	 */
	private Thread.UncaughtExceptionHandler jvmHandler;

	@Before
	public void hostDevice() {
		jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
		app = RuntimeEnvironment.getApplication();
		// Storage, overlay-window and task-list permissions are granted before any SDK call.
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, SYSTEM_ALERT_WINDOW, GET_TASKS);
		// The host's package info is changed in place, so the SDK reads version 1.0 and the
		// PROJECT_ID meta-data from it.
		PackageInfo host = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		host.versionName = "1.0";
		host.applicationInfo.metaData = new Bundle();
		host.applicationInfo.metaData.putString("com.sysabex.PROJECT_ID", "example-project");
	}

	@After
	public void restoreCrashHandler() {
		// Put back after each test, so a handler installed during one test does not catch errors
		// in later tests.
		Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
	}

	@Test
	public void withCompanion() throws Exception {
		PackageInfo installed = new PackageInfo();
		installed.packageName = COMPANION;
		// Installing a package named COMPANION makes the companion present on the device.
		shadowOf(app.getPackageManager()).installPackage(installed);
		SysabexService companion = Robolectric.setupService(SysabexService.class);
		// Any bind to the companion's component gets this service's binder, so SDK calls land in
		// this instance.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(COMPANION, SysabexService.class.getName()), companion.onBind(null));

		List<Throwable> hostCrashes = new ArrayList<Throwable>();
		// Set before initialize, so this is the handler in place when the SDK starts.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> hostCrashes.add(e));
		Sysabex.initialize(app, LockingMode.LockingModeLockAppIfBuildNotExist, ActivationMode.Manually);
		// Runs the main looper so the work initialize posted is done before the companion is read.
		idle();
		com.sysabex.common.models.PackageInfo info = (com.sysabex.common.models.PackageInfo) companion.last(TransactCode.PACKAGE_INFO);
		show("initialize", info.getAppInfo().getPackageName() + " " + info.getAppInfo().getVersionName() + ", " + info.getActivationMode());
		assertEquals("com.talterix", info.getAppInfo().getPackageName());
		assertEquals(ActivationMode.Manually, info.getActivationMode());

		Sysabex.logger().warn("Heart-rate belt lost");
		show("log", companion.last(TransactCode.LOGS));
		assertTrue(((String) companion.last(TransactCode.LOGS)).endsWith("ut_sepHeart-rate belt lostut_sepWARNut_sep_nl"));

		Sysabex.sendCrash("Ride could not be saved");
		show("handled crash", companion.last(TransactCode.CRASH));
		assertEquals("Ride could not be saved", ((Throwable) companion.last(TransactCode.CRASH)).getMessage());

		// in the JVM's top thread group, whose uncaught errors go to the default handler (exec:java's group keeps them)
		ThreadGroup group = Thread.currentThread().getThreadGroup();
		while (group.getParent() != null) {
			group = group.getParent();
		}
		// The thread has no handler of its own, so its exception goes to the default handler.
		Thread thread = new Thread(group, () -> { throw new IllegalStateException("Sensor thread died"); });
		thread.start();
		// join makes sure the report is made before it is read.
		thread.join();
		show("uncaught crash", companion.last(TransactCode.CRASH));
		assertEquals("Sensor thread died", ((Throwable) companion.last(TransactCode.CRASH)).getMessage());

		// a crash of the host's own log listener, with SDK frames in its stack, still reaches the host's handler
		Logger.setOnLogUpdatedListener(line -> { if (line.contains("Cadence lost")) throw new IllegalStateException("Log view gone"); });
		// Logging on another thread calls the listener, which throws; the newest entry in
		// hostCrashes must be that listener's error.
		thread = new Thread(group, () -> Sysabex.logger().error("Cadence lost"));
		thread.start();
		thread.join();
		show("crash in the SDK's frames", hostCrashes.get(hostCrashes.size() - 1));
		assertEquals("Log view gone", hostCrashes.get(hostCrashes.size() - 1).getMessage());

		Sysabex.showUtPage();
		Sysabex.hideUtPage();
		Sysabex.setOfflineModeEnabled(false);
		// Three calls in a row, so the last three recorded codes should be theirs; offline mode is
		// read back as false.
		show("page and offline", companion.codes.subList(companion.codes.size() - 3, companion.codes.size()) + " offline=" + companion.last(TransactCode.OFFLINE_MODE));
		assertEquals(false, companion.last(TransactCode.OFFLINE_MODE));
		assertTrue(companion.codes.containsAll(Arrays.asList(TransactCode.OPEN_UT_PAGE, TransactCode.HIDE_UT_PAGE)));

		// setup runs the activity through create, start and resume before the touch.
		HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
		// A touch-down at the button's centre is expected to be logged with the button named as
		// the element.
		activity.getWindow().getDecorView().dispatchTouchEvent(onButton(activity, MotionEvent.ACTION_DOWN));
		show("touch tracking", companion.last(TransactCode.LOGS));
		assertTrue(((String) companion.last(TransactCode.LOGS)).contains("\"element\":\"button:Button\""));

		// a mouse wheel over the button still reaches the host's view
		((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).setOnGenericMotionListener((v, e) -> true);
		MotionEvent wheel = onButton(activity, MotionEvent.ACTION_SCROLL);
		wheel.setSource(InputDevice.SOURCE_MOUSE);
		assertTrue(activity.getWindow().getDecorView().dispatchGenericMotionEvent(wheel));

		// a screenshot asked for while the task list is empty is skipped
		Sysabex.takeScreenshot();
		idle();
		// No SCREENSHOT_SAVED code has been recorded yet.
		assertNull(companion.last(TransactCode.SCREENSHOT_SAVED));

		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.baseActivity = activity.getComponentName();
		// A task list whose base activity is the host lets the next request find a screen to
		// capture.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
		Sysabex.takeScreenshot();
		// Polls up to 200 times, each running the looper and sleeping 10 ms, about 2 s in all.
		for (int i = 0; i < 200 && companion.last(TransactCode.SCREENSHOT_SAVED) == null; i++) {
			idle();
			Thread.sleep(10);
		}
		String path = (String) companion.last(TransactCode.SCREENSHOT_SAVED);
		show("screenshot", path + " (" + new File(path).length() + " bytes)");
		assertTrue(new File(path).isFile());

		// an empty dialog on top has nothing to capture: the companion is still answered, with no path
		Dialog blank = new Dialog(activity);
		blank.requestWindowFeature(Window.FEATURE_NO_TITLE);
		blank.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		blank.show();
		// Counts the earlier SCREENSHOT_SAVED replies, so the wait below ends on the next one even
		// though last() still holds the earlier path.
		int saved = Collections.frequency(companion.codes, TransactCode.SCREENSHOT_SAVED);
		Sysabex.takeScreenshot();
		for (int i = 0; i < 200 && Collections.frequency(companion.codes, TransactCode.SCREENSHOT_SAVED) == saved; i++) {
			idle();
			Thread.sleep(10);
		}
		show("screenshot of an empty dialog", companion.last(TransactCode.SCREENSHOT_SAVED));
		// Exactly one more reply, which the printout shows has no path.
		assertEquals(saved + 1, Collections.frequency(companion.codes, TransactCode.SCREENSHOT_SAVED));
	}

	/** Without the companion the app is locked: its button and the back key both end the host. */
	@Test
	@Config(instrumentedPackages = "com.sysabex") // a sandbox of its own: the SDK starts afresh, as in a new process
	public void withoutCompanion() {
		Sysabex.initialize(app);
		idle();
		LockScreen lock = null;
		// The lock is added to the window manager, not to an activity, so it is looked for among
		// the window manager's views; if there are several, the last LockScreen found is used.
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			if (view instanceof LockScreen) {
				lock = (LockScreen) view;
			}
		}
		StringBuilder seen = new StringBuilder();
		// Text children print as [text] and images print with their width, for the printout.
		for (int i = 0; i < lock.getChildCount(); i++) {
			View child = lock.getChildAt(i);
			seen.append(child instanceof TextView ? "[" + ((TextView) child).getText() + "] "
					: child instanceof ImageView ? "image " + ((ImageView) child).getDrawable().getIntrinsicWidth() + "px, " : "");
		}
		show("lock screen", seen);
		assertTrue(seen.toString().contains("[Install]"));

		// The back key on the lock kills the host process; Robolectric records the kill instead of
		// ending the JVM.
		lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		show("back key", "host process killed: " + ShadowProcess.wasKilled(Process.myPid()));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		// Cleared so the next check sees only the kill caused by the install button.
		ShadowProcess.clearKilledProcesses();
		// The fourth child is clicked as the install button.
		lock.getChildAt(3).performClick();
		idle();
		Intent opened = shadowOf(app).getNextStartedActivity();
		show("install button", opened.getData() + ", host process killed: " + ShadowProcess.wasKilled(Process.myPid()));
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https", opened.getData().getScheme());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	/** A screen resumed again without a stop, and a second screen of the same class on top of the first. */
	@Test
	@Config(instrumentedPackages = "com.sysabex.sdk") // a sandbox of its own: the SDK starts afresh, as in a new process
	public void screensResumedAndStacked() {
		List<String> tracked = new ArrayList<String>();
		// Registered before initialize, so every line the tracker logs is collected.
		ActivityTracker.setOnLogUpdatedListener(tracked::add);
		Sysabex.initialize(app);
		ActivityController<HostActivity> first = Robolectric.buildActivity(HostActivity.class).setup();
		// With the screen paused and resumed without a stop, one touch must give exactly one
		// tracked line, not one per resume.
		first.pause().resume();
		first.get().getWindow().getDecorView().dispatchTouchEvent(onButton(first.get(), MotionEvent.ACTION_DOWN));
		show("one touch tracked", tracked.size() + " time(s)");
		assertEquals(1, tracked.size());

		first.pause();
		// A second HostActivity starts over the paused first one before the first is stopped.
		Robolectric.buildActivity(HostActivity.class).setup();
		first.stop();
		// After the stop, the first screen's window callback must be the activity itself, with
		// nothing left wrapped around it.
		assertSame(first.get(), first.get().getWindow().getCallback());
	}

	/** The SDK's timer, file and date helpers. */
	@Test
	public void helpers() throws Exception {
		AtomicInteger ticks = new AtomicInteger();
		// Kept in a variable so the same listener can be unregistered later.
		UberTimer.IListener counter = ticks::incrementAndGet;
		UberTimer.instance().registerListener(counter);
		// This listener removes itself during its own tick, while the timer is calling its
		// listeners.
		UberTimer.instance().registerListener(new UberTimer.IListener() {
			@Override
			public void tick() {
				UberTimer.instance().unRegisterListener(this);
			}
		});
		UberTimer.instance().startTimer(10L, 10L);
		// Waits up to about 2 s of wall time for three counted ticks.
		for (int i = 0; i < 200 && ticks.get() < 3; i++) {
			Thread.sleep(10);
		}
		UberTimer.instance().unRegisterListener(counter);
		UberTimer.instance().stop();
		show("timer ticks", ticks.get());
		assertTrue(ticks.get() >= 3);

		File log = File.createTempFile("sysabex", ".log");
		// Counts this process's open descriptors in the Linux /proc/self/fd directory before the
		// loop.
		int open = new File("/proc/self/fd").list().length;
		// Fifty appends, each read back as only that line followed by a newline.
		for (int i = 0; i < 50; i++) {
			FileUtility.appendStringToFile("line " + i, log);
			assertEquals("line " + i + "\n", FileUtility.readFileText(log));
		}
		show("files left open", new File("/proc/self/fd").list().length - open);
		// Fewer than 10 extra descriptors after 100 file operations shows the helpers close their
		// streams.
		assertTrue(new File("/proc/self/fd").list().length < open + 10);
		log.delete();

		TimeZone zone = TimeZone.getDefault();
		// With Berlin as the default zone, any use of the local zone would shift the result; the Z
		// suffix means the result must be the UTC instant.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			assertEquals(1577836800000L, StringUtils.convertDateToMillis("2020-01-01T00:00:00Z"));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/** An event at the centre of the host screen's button. */
	private static MotionEvent onButton(Activity activity, int action) {
		// The global visible rect gives the button's window coordinates, and the event is built at
		// its centre with the current uptime as both down and event time.
		Rect rect = new Rect();
		((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).getGlobalVisibleRect(rect);
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, rect.centerX(), rect.centerY(), 0);
	}

	private static void idle() {
		// Runs only the looper tasks due now; the clock does not advance.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void show(String job, Object result) {
		System.out.println(job + ": " + result);
	}

	public static void main(String[] args) {
		// Runs this class through JUnit outside a test runner, prints each failure's trace, and
		// exits with 0 on success and 1 otherwise.
		Result result = JUnitCore.runClasses(SysabexExample.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
