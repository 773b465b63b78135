package com.talterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.talterix.common.DataController;
import com.talterix.entity.ItemGenre;
import com.talterix.ui.MainActivity;
import com.talterix.ui.fragments.MainFragment;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


/**
 * The app started from its splash, with the server stand-in up: master.json's genres and workouts
 * are stored and the home screen is shown with its drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/**
	 * One server for the class; the class rule also clears test purchases first.
	 */
	@ClassRule
	public static final ExternalResource SERVER = AppStart.server();

	@Test
	public void startSyncsMasterAndShowsHomeWithDrawer() throws Exception {
		ActivityController<? extends Activity> home = AppStart.startApp();
		try {
			Activity screen = home.get();
			assertTrue(screen.getClass().getName(), screen instanceof MainActivity);
			// The home screen's container must already hold MainFragment once startApp returns.
			assertTrue(((MainActivity) screen).getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MainFragment);
			for (int row : new int[] { R.id.rlLeftMenuLoginMenu, R.id.rlLeftMenuAtivityLeftMenu, R.id.rlLeftMenuAppDemoLeftMenu,
					R.id.rlLeftMenuSettingLeftMenu, R.id.rlLeftMenuSupportLeftMenu }) {
				assertNotNull(screen.findViewById(row));
			}

			// The CSV requests may still be running when the timer ends.
			AppStart.runUntil(() -> Arrays.stream(new String[] { "W101", "W102", "W201", "W301", "W401" })
					.allMatch(id -> DataController.getInstance().getWorkOut(id) != null), 10000);
			List<String> genres = new ArrayList<String>();
			for (ItemGenre genre : DataController.getInstance().getListGenres()) {
				genres.add(genre.getGenreid());
			}
			// The order is checked, not just the set: these are the genre ids in the order
			// getListGenres returns them.
			assertEquals(Arrays.asList("endurance", "interval", "climb", "bonus", "received", "custom", "downloaded"), genres);
		} finally {
			// Leaving the home screen unbinds the bike's service, as the app does; later tests get a fresh link.
			home.pause().stop().destroy();
		}
	}
}
