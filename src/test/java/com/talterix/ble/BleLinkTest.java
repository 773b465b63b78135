/*
 * Runs the app's Bluetooth path against a simulated bike, which sends frames as the main looper's
 * clock moves. Setup clears the broadcast manager, binds UartService through BluetoothController
 * and saves a logged-in member with FTW 240. It then resets the session and connects the
 * application to the bike's address. Each test then idles the looper and compares BikeData's live
 * values and session aggregates with the bike's own figures. Teardown unbinds from the same
 * activity.
 */
package com.talterix.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.talterix.FlashApp;
import com.talterix.ble.common.AggregateData;
import com.talterix.ble.common.BikeData;
import com.talterix.ble.common.LiveData;
import com.talterix.ble.service.UartService;
import com.talterix.common.DataController;
import com.talterix.common.UserEnv;
import com.talterix.entity.Account;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;

import stubbike.Bike;

/** The BLE link as the app joins it: UartService bound by BluetoothController, connected to the bike stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BleLinkTest {

	/**
	 * Kept from setup because teardown must unbind from the activity that bound the service.
	 */
	private Activity activity;
	private Bike bike;

	@Before
	public void connectBike() throws ReflectiveOperationException {
		// A new launch: receivers that earlier tests' screens left on the static LocalBroadcastManager would
		// decode the bike's frames again.
		Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
		// The field is private and static, so access is forced and the target object is null; the
		// next getInstance then builds a fresh manager.
		broadcasts.setAccessible(true);
		broadcasts.set(null, null);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UartService service = Robolectric.setupService(UartService.class);
		// Without this mapping, the app's bindService would reach no binder; with it, the app
		// connects to this service instance.
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(activity, UartService.class), service.onBind(null));
		BluetoothController.getInstance().initServiceOnActivity(activity);
		// Runs the queued service-connected callback, so the controller holds the service before
		// the connect call.
		idle();
		Account member = new Account("Ann Rider");
		member.setEmail("ann@rider.example");
		// This FTW of 240 is what the bike later reports as the rider's FTP and the divisor of the
		// FTP percentage.
		member.setFtw("240");
		member.setWeight("68");
		member.setGender("female");
		DataController.getInstance().saveAccount(member);
		UserEnv.setUserLoginAndEmail(activity, "Ann Rider", "ann@rider.example");
		// Clears earlier aggregates so the session holds only this test's frames.
		BikeData.getInstance().resetSession();

		bike = new Bike("ICG Bike 7", "C0:FF:EE:00:00:07");
		((FlashApp) activity.getApplication()).connectToDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:07"));
		// Lets the connection and the bike's first requests complete before any test starts.
		idle();
	}

	@After
	public void unbind() {
		BluetoothController.getInstance().teardownFromActivity(activity);
	}

	@Test
	public void rideFramesReachBikeDataAndSession() {
		assertTrue(BluetoothController.getInstance().isBluetoothConnected());
		// Moves the clock 90 s; the bike's counter must then read 90.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));

		LiveData live = BikeData.getInstance().getLiveData();
		assertEquals(90, bike.seconds());
		assertEquals(bike.seconds(), live.getWorkoutTime());
		assertEquals(bike.power(), live.getPower());
		assertEquals(bike.cadence(), live.getCadence());
		assertEquals(bike.heartRate(), live.getHeartRate());
		// Integer percentage: power 180 gives 180 * 100 / 240 = 75.
		assertEquals(bike.power() * 100 / 240, live.getFtpPercent());
		// The session counts from the first aggregated frame, one second in.
		AggregateData session = BikeData.getInstance().getSession().getSessionAggregate();
		assertEquals(89, session.calculateWorkoutSeconds());
		// Bike distance is cut to one decimal, so 2.37 km becomes 2.3; the 0.11 tolerance covers
		// the rest.
		assertEquals((int) (bike.km() * 10) / 10f, session.getDistance(), 0.11f);
		assertEquals(bike.heartRate(), session.getHrMax());
		// One average of FTP% for each 10 s begun.
		assertEquals(10, BikeData.getInstance().getSession().ftpPer10s().size());
	}

	@Test
	public void bikeAskingForUserDataAndPhoneNameGetsTheMembersSettings() {
		// Runs any exchange still queued, so the bike has its answers before they are read.
		idle();
		assertEquals(240, bike.riderFtp());
		assertEquals(240, BikeData.getInstance().getUserData().getFtpIndex());
		// The phone name the bike received must be the adapter's name.
		assertEquals(BluetoothAdapter.getDefaultAdapter().getName(), bike.phoneName());
	}

	@Test
	public void sessionAveragesOfTheFirstAggregateAreZero() {
		// The first aggregated frame, one second in, is the session's start: no time has passed in it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AggregateData session = BikeData.getInstance().getSession().getSessionAggregate();
		assertEquals(0f, session.getSpeedAvg(), 0f);
		assertEquals(0f, session.getPowerToWeightAvg(), 0f);
	}

	@Test
	public void liveFrameWithALongPayloadIsDecoded() {
		// Power 257 (0x0101), then padding to 150 bytes: the length field is above 127.
		byte[] payload = new byte[150];
		// Both bytes are 1, so the value is 257 in either byte order.
		payload[0] = 1;
		payload[1] = 1;
		// The frame goes straight to the decoder, and the length passed is the full 150 bytes.
		BluetoothController.getInstance().icg_decode_data(
				new DataEncoder().encodeMessage(payload, BleMsgIDs.cmd.BLE_MSG_ID_SEND_ICG_LIVE_STREAM_DATA, payload.length));
		assertEquals(257, BikeData.getInstance().getLiveData().getPower());
	}

	private static void idle() {
		// Runs every task already due, without advancing the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
