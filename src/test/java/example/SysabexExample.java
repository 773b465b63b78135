package example;

import static android.Manifest.permission.GET_TASKS;
import static android.Manifest.permission.SYSTEM_ALERT_WINDOW;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysabex.common.models.ActivationMode;
import com.sysabex.common.models.LockingMode;
import com.sysabex.common.utils.TransactCode;
import com.sysabex.identity.services.SysabexService;
import com.sysabex.sdk.Sysabex;
import com.sysabex.sdk.utility.LockScreen;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
	private static final String COMPANION = "com.sysabex.identity";

	/** A host screen: one button filling the window. */
	public static class HostActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Button button = new Button(this);
			button.setText("Start ride");
			setContentView(button);
		}
	}

	private Application app;
	private Thread.UncaughtExceptionHandler jvmHandler;

	@Before
	public void hostDevice() {
		jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, SYSTEM_ALERT_WINDOW, GET_TASKS);
		PackageInfo host = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		host.versionName = "1.0";
		host.applicationInfo.metaData = new Bundle();
		host.applicationInfo.metaData.putString("com.sysabex.PROJECT_ID", "example-project");
	}

	@After
	public void restoreCrashHandler() {
		Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
	}

	@Test
	public void withCompanion() throws Exception {
		PackageInfo installed = new PackageInfo();
		installed.packageName = COMPANION;
		shadowOf(app.getPackageManager()).installPackage(installed);
		SysabexService companion = Robolectric.setupService(SysabexService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(COMPANION, SysabexService.class.getName()), companion.onBind(null));

		Sysabex.initialize(app, LockingMode.LockingModeLockAppIfBuildNotExist, ActivationMode.Manually);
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
		Thread thread = new Thread(group, () -> { throw new IllegalStateException("Sensor thread died"); });
		thread.start();
		thread.join();
		show("uncaught crash", companion.last(TransactCode.CRASH));
		assertEquals("Sensor thread died", ((Throwable) companion.last(TransactCode.CRASH)).getMessage());

		Sysabex.showUtPage();
		Sysabex.hideUtPage();
		Sysabex.setOfflineModeEnabled(false);
		show("page and offline", companion.codes.subList(companion.codes.size() - 3, companion.codes.size()) + " offline=" + companion.last(TransactCode.OFFLINE_MODE));
		assertEquals(false, companion.last(TransactCode.OFFLINE_MODE));
		assertTrue(companion.codes.containsAll(Arrays.asList(TransactCode.OPEN_UT_PAGE, TransactCode.HIDE_UT_PAGE)));

		HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
		View button = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		Rect rect = new Rect();
		button.getGlobalVisibleRect(rect);
		long now = SystemClock.uptimeMillis();
		activity.getWindow().getDecorView().dispatchTouchEvent(
				MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY(), 0));
		show("touch tracking", companion.last(TransactCode.LOGS));
		assertTrue(((String) companion.last(TransactCode.LOGS)).contains("\"element\":\"button:Button\""));

		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.baseActivity = activity.getComponentName();
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
		Sysabex.takeScreenshot();
		for (int i = 0; i < 200 && companion.last(TransactCode.SCREENSHOT_SAVED) == null; i++) {
			idle();
			Thread.sleep(10);
		}
		String path = (String) companion.last(TransactCode.SCREENSHOT_SAVED);
		show("screenshot", path + " (" + new File(path).length() + " bytes)");
		assertTrue(new File(path).isFile());
	}

	/** Without the companion the app is locked: its button and the back key both end the host. */
	@Test
	@Config(instrumentedPackages = "com.sysabex") // a sandbox of its own: the SDK starts afresh, as in a new process
	public void withoutCompanion() {
		Sysabex.initialize(app);
		idle();
		LockScreen lock = null;
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			if (view instanceof LockScreen) {
				lock = (LockScreen) view;
			}
		}
		StringBuilder seen = new StringBuilder();
		for (int i = 0; i < lock.getChildCount(); i++) {
			View child = lock.getChildAt(i);
			seen.append(child instanceof TextView ? "[" + ((TextView) child).getText() + "] "
					: child instanceof ImageView ? "image " + ((ImageView) child).getDrawable().getIntrinsicWidth() + "px, " : "");
		}
		show("lock screen", seen);
		assertTrue(seen.toString().contains("[Install]"));

		lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		show("back key", "host process killed: " + ShadowProcess.wasKilled(Process.myPid()));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		ShadowProcess.clearKilledProcesses();
		lock.getChildAt(3).performClick();
		idle();
		Intent opened = shadowOf(app).getNextStartedActivity();
		show("install button", opened.getData() + ", host process killed: " + ShadowProcess.wasKilled(Process.myPid()));
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void show(String job, Object result) {
		System.out.println(job + ": " + result);
	}

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(SysabexExample.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
