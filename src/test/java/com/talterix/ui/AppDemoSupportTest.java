/*
 * Drives the home screen's drawer through the app's test helpers, with a class-wide server rule.
 * The App demo test pages through all nine demo images, checking each drawable and its scaling. It
 * then recreates the screen to check the restored page and closes it with Exit. The Support test
 * checks that the row sends a view intent for the support link. Each test destroys the home screen
 * so the bike service unbinds before the next.
 */
package com.talterix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.talterix.AppStart;
import com.talterix.Jobs;
import com.talterix.R;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


/** The drawer's App demo and Support rows, from the home screen the app starts on. */
@RunWith(RobolectricTestRunner.class)
public class AppDemoSupportTest {

	/**
	 * A class rule, so the server is started once for both tests.
	 */
	@ClassRule
	public static final ExternalResource SERVER = AppStart.server();

	@Test
	public void appDemoPagesThroughItsImagesAndExitCloses() throws Exception {
		ActivityController<? extends Activity> home = AppStart.startApp();
		// Returns the controller of the screen the drawer row started, so it can be recreated
		// later.
		ActivityController<? extends Activity> screen = Jobs.fromDrawer(home.get(), R.id.rlLeftMenuAppDemoLeftMenu);
		AppDemoActivity demo = (AppDemoActivity) screen.get();
		// The pager's page fragments are children of this fragment and are found through its child
		// manager.
		Fragment pages = demo.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		ViewPager pager = (ViewPager) demo.findViewById(R.id.pagerAppDemo);
		CirclePageIndicator indicator = (CirclePageIndicator) demo.findViewById(R.id.indicatorAppDemo);
		assertEquals(9, pager.getAdapter().getCount());
		List<Integer> stretched = new ArrayList<Integer>();
		for (int page = 0; page < 9; page++) {
			indicator.setCurrentItem(page);
			// Lets the pager create the fragment for the page just selected.
			shadowOf(Looper.getMainLooper()).idle();
			// The tag a fragment pager adapter gives a page, built from the pager id and the
			// position.
			ImageView image = (ImageView) pages.getChildFragmentManager()
					.findFragmentByTag("android:switcher:" + R.id.pagerAppDemo + ":" + page).getView().findViewById(R.id.mainImageView);
			// Page n shows drawable app_demo_(n+1); page 0 shows app_demo_1.
			assertEquals(demo.getResources().getIdentifier("app_demo_" + (page + 1), "drawable", demo.getPackageName()),
					shadowOf(image.getDrawable()).getCreatedFromResId());
			if (image.getScaleType() == ImageView.ScaleType.FIT_XY) {
				stretched.add(page);
			}
		}
		// Only pages 3, 7 and 8 stretch to fill the view.
		assertEquals(Arrays.asList(3, 7, 8), stretched);

		// Turned, the screen is made again with the pages the system restores: the page shown keeps its image and scaling.
		demo = (AppDemoActivity) screen.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		int shown = ((ViewPager) demo.findViewById(R.id.pagerAppDemo)).getCurrentItem();
		// Looked up through the new activity, because the old activity's fragments were destroyed.
		ImageView image = (ImageView) demo.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getChildFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pagerAppDemo + ":" + shown).getView().findViewById(R.id.mainImageView);
		assertEquals(demo.getResources().getIdentifier("app_demo_" + (shown + 1), "drawable", demo.getPackageName()),
				shadowOf(image.getDrawable()).getCreatedFromResId());
		// Pages not stretched must fit centred.
		assertEquals(stretched.contains(shown) ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.FIT_CENTER, image.getScaleType());

		demo.findViewById(R.id.ibExit).performClick();
		assertTrue(demo.isFinishing());
		// Leaving the home screen unbinds the bike's service, as the app does; later tests get a fresh link.
		home.pause().stop().destroy();
	}

	@Test
	public void supportOpensTheSupportLinkInTheBrowser() throws Exception {
		ActivityController<? extends Activity> home = AppStart.startApp();
		// The drawer is opened before its row is clicked.
		home.get().findViewById(R.id.ibMenu).performClick();
		home.get().findViewById(R.id.rlLeftMenuSupportLeftMenu).performClick();
		// The intent is taken from the record of started activities; nothing is launched.
		Intent browser = shadowOf(home.get()).getNextStartedActivity();
		// Destroyed before the asserts, so the service is unbound even if one fails.
		home.pause().stop().destroy();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.left_menu_support_link)), browser.getData());
	}
}
