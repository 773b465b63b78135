package com.talterix.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.talterix.AppStart;
import com.talterix.R;
import com.talterix.common.DataController;
import com.talterix.common.MusicService;
import com.talterix.common.UserSharedPreferences;
import com.talterix.ui.fragments.workoutcomplete.WorkOutCompleteFragment;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;


/** The workout-complete screen, reached by leaving a resumed workout, runs the Facebook SDK's UiLifecycleHelper. */
@RunWith(RobolectricTestRunner.class)
public class WorkOutCompleteFacebookTest {

	@ClassRule
	public static final ExternalResource SERVER = AppStart.server();

	@Test
	public void completeScreenRunsTheFacebookHelperThroughItsLifecycle() throws Exception {
		ActivityController<? extends Activity> home = AppStart.startApp();
		AppStart.runUntil(() -> DataController.getInstance().getWorkOut("W101") != null, 10000);
		home.pause().stop().destroy();
		// A workout left running: the next start resumes it. The system's part: MusicService answers its binding.
		UserSharedPreferences.setValue(RuntimeEnvironment.getApplication(), "current_workout", "W101");
		Intent music = new Intent(RuntimeEnvironment.getApplication(), MusicService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(music,
				music.getComponent(), Robolectric.setupService(MusicService.class).onBind(music));
		ActivityController<? extends Activity> ride = AppStart.startApp();

		ride.get().findViewById(R.id.ibExit).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((FragmentActivity) ride.get()).getSupportFragmentManager().findFragmentById(R.id.fragment_container)
				instanceof WorkOutCompleteFragment);
		ride.pause().saveInstanceState(new Bundle()).stop().destroy();
	}
}
