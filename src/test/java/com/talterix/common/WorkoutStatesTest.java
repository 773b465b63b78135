/*
 * Checks WorkOutController.updateDataWorkout with two test purchases set on the billing helper. It
 * must give every stored workout a price, a purchased flag and a download state, across a full
 * batch and a partial batch.
 */
package com.talterix.common;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.android.vending.billing.entity.IabHelper;
import com.talterix.entity.WorkOutEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The state rules of the master workouts: the purchase refresh and the downloaded list. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutStatesTest {
	private final Context mContext = RuntimeEnvironment.getApplication();

	@Test
	public void purchaseRefreshPricesEveryBatchAndMakesOnlyBoughtWorkoutsReady() {
		// Twelve workouts: a batch of ten and a trailing batch of two.
		for (int i = 1; i <= 12; i++) {
			WorkOutEntity w = new WorkOutEntity();
			w.workoutId = "P" + i;
			// Only P2 starts as downloaded.
			w.downloadState = i == 2 ? WorkOutEntity.STATE_DOWNLOADED : WorkOutEntity.STATE_FREE;
			DataController.getInstance().saveSimpleWorkout(w);
		}
		// P2 is bought and already downloaded; P12 is bought and sits in the trailing batch of
		// two.
		IabHelper.setTestPurchase("P2");
		IabHelper.setTestPurchase("P12");
		// Billing is initialised before the refresh that reads it.
		InAppBillingController.getInstace().init(mContext);

		WorkOutController.getInstance().updateDataWorkout();

		for (int i = 1; i <= 12; i++) {
			WorkOutEntity w = DataController.getInstance().getSimpleWorkOut("P" + i);
			assertEquals(w.workoutId, "0.99 €", w.price);
			assertEquals(w.workoutId, i == 2 || i == 12 ? 1 : 0, w.purchased);
			// Downloaded stays downloaded; bought but not downloaded becomes ready to download;
			// anything not bought needs payment.
			int state = i == 2 ? WorkOutEntity.STATE_DOWNLOADED : i == 12 ? WorkOutEntity.STATE_READLY_TO_DOWNLOAD : WorkOutEntity.STATE_PAYMENT;
			assertEquals(w.workoutId, state, w.downloadState);
		}
	}
}
