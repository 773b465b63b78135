package com.talterix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.entity.IabHelper;
import com.talterix.ble.service.UartService;
import com.talterix.ui.SplashScreenActivity;

import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * Starts the app in Robolectric, its host here, with the server stand-in up: the splash runs its
 * start-up sync and its 5 s timer, the screen it opens is brought up, and that screen (its
 * activity and the visible texts of its view tree) is printed. Run by main() (README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(AppStart.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		// Exit code 0 only when every test passed, 1 otherwise.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		// This class has no class rule, so it starts and stops the server itself.
		StubServer.start();
		try {
			System.out.print(describe(startApp().get()));
		} finally {
			StubServer.stop();
		}
	}

	/**
	 * The server stand-in, up for a test class: {@code @ClassRule public static final ExternalResource SERVER = AppStart.server();}
	 * The class starts with nothing bought: the store stand-in's test purchases outlive the tests that made them.
	 */
	public static ExternalResource server() {
		return new ExternalResource() {
			@Override
			protected void before() throws Exception {
				// Purchases are cleared before the server is up, so the class starts with none,
				// whatever earlier classes bought.
				IabHelper.clearTestPurchases();
				StubServer.start();
			}

			@Override
			protected void after() {
				StubServer.stop();
			}
		};
	}

	/** Launches SplashScreenActivity and returns (the controller of) the screen it hands over to, resumed. */
	public static ActivityController<? extends Activity> startApp() throws Exception {
		// The system's part in binding a service: the app's UartService answers bindService.
		Application app = RuntimeEnvironment.getApplication();
		// Without this, bindService for UartService finds nothing. The binder comes from a
		// UartService that Robolectric has set up.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UartService.class),
				Robolectric.setupService(UartService.class).onBind(null));
		final Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		final Intent[] next = new Intent[1];
		// The condition also captures the splash's started intent. The 20 s limit has to cover the
		// start-up sync and the 5 s timer.
		runUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null, 20000);
		// The screen class is read from the intent's component, so whatever screen the splash
		// chose is the one brought up.
		Class<? extends Activity> screen = Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(screen, next[0]).setup();
	}

	/** Runs the main looper, as a device does, until done says so; fails after timeoutMillis. */
	public static void runUntil(Callable<Boolean> done, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		// The condition is checked before any idling, so a condition that is already true returns
		// without running the looper.
		while (!done.call()) {
			// The limit is checked only between polls, so a call can run a little past
			// timeoutMillis.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out after " + timeoutMillis + " ms");
			}
			shadowOf(Looper.getMainLooper()).idle();
			// The pause lets background threads, such as network replies, post to the main looper
			// before the next idle.
			Thread.sleep(50);
		}
	}

	public static String describe(Activity activity) {
		StringBuilder out = new StringBuilder(activity.getClass().getName()).append('\n');
		appendTexts(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void appendTexts(View view, StringBuilder out) {
		// A hidden view is skipped along with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons are TextViews, so their labels are printed too; empty texts are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("  ").append(view.getClass().getSimpleName()).append(": ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				appendTexts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
