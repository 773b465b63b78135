package com.talterix.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.os.Looper;

import com.talterix.FlashApp;
import com.talterix.ble.common.AggregateData;
import com.talterix.ble.common.BikeData;
import com.talterix.ble.common.LiveData;
import com.talterix.ble.common.UserData;
import com.talterix.ble.service.UartService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The BLE link as the app joins it: UartService bound by BluetoothController, a bike (Robolectric GATT) offering NUS. */
@RunWith(RobolectricTestRunner.class)
public class BleLinkTest {

	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic tx;

	@Before
	public void connectBike() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UartService service = Robolectric.setupService(UartService.class);
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(activity, UartService.class), service.onBind(null));
		BluetoothController.getInstance().initServiceOnActivity(activity);
		idle();

		BluetoothDevice bike = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		((FlashApp) activity.getApplication()).connectToDevice(bike);
		gatt = shadowOf(bike).getBluetoothGatts().get(0);
		BluetoothGattService uart = new BluetoothGattService(UartService.RX_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		tx = new BluetoothGattCharacteristic(UartService.TX_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		tx.addDescriptor(new BluetoothGattDescriptor(UartService.CCCD, 0));
		uart.addCharacteristic(tx);
		uart.addCharacteristic(new BluetoothGattCharacteristic(UartService.RX_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
		shadowOf(gatt).addDiscoverableService(uart);
		shadowOf(gatt).notifyConnection(bike.getAddress());
		idle();
		BikeData.getInstance().resetSession();
	}

	@Test
	public void liveFrameSplitOverTwoNotificationsReachesBikeDataAndSession() {
		assertTrue(BluetoothController.getInstance().isBluetoothConnected());
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, tx.getDescriptor(UartService.CCCD).getValue());
		LiveData sent = new LiveData();
		sent.setPower(312);
		sent.setHeartRate(171);
		sent.setSpeed(36.4f);
		sent.setCurrentLapTime(70000);
		sent.setWorkoutTime(3723);
		sent.setCalories(640);
		byte[] frame = new TxPatterns().tx_StreamIcgLiveData(sent);

		notifyFromBike(Arrays.copyOfRange(frame, 0, 20));
		assertEquals(0, BikeData.getInstance().getLiveData().getPower());
		notifyFromBike(Arrays.copyOfRange(frame, 20, frame.length));

		LiveData got = BikeData.getInstance().getLiveData();
		assertEquals(312, got.getPower());
		assertEquals(171, got.getHeartRate());
		assertEquals(36.4f, got.getSpeed(), 0.001f);
		assertEquals(70000, got.getCurrentLapTime());
		assertEquals(3723, got.getWorkoutTime());
		assertEquals(640, got.getCalories());
		assertEquals(171, BikeData.getInstance().getSession().getSessionAggregate().getHrMax());
	}

	@Test
	public void aggregatedFramesGiveSessionTotalsSinceTheFirst() {
		BluetoothController.getInstance().sendIcgAggregatedStreamDataToSelf(aggregate(100, 10, 1.0f, 0));
		BluetoothController.getInstance().sendIcgAggregatedStreamDataToSelf(aggregate(150, 40, 2.5f, 60));

		assertEquals(150, BikeData.getInstance().getAggregateData().getPowerAvg());
		AggregateData session = BikeData.getInstance().getSession().getSessionAggregate();
		assertEquals(200, session.getPowerAvg());
		assertEquals(30, session.getCalories());
		assertEquals(1.5f, session.getDistance(), 0.001f);
		assertEquals(60, session.getTimeInZone(1));
		assertEquals(100, session.getPercentInZone(1));
	}

	@Test
	public void bikeAskingForUserDataGetsTheAppsSettingsOnRx() {
		final UserData mine = new UserData();
		mine.setAge(41);
		mine.setFtpIndex(265);
		mine.setHrMax(186);
		mine.setGender(UserData.Gender.FEMALE);
		mine.setHrBeltPairingState(UserData.HrBeltPairingState.PAIRED);
		mine.setColorMode(UserData.ColorMode.ON);
		mine.setTrainingMode(UserData.TrainingMode.HR_TRAINING);
		final UserData[] decoded = new UserData[1];
		BluetoothController.getInstance().setUserDataHandler(new BluetoothController.IUserDataHandler() {
			public void copyUserDataIntoApp(UserData userData) {
				decoded[0] = userData;
			}

			public UserData copyLatestUserDataFromApp() {
				return mine;
			}
		});

		notifyFromBike(new TxPatterns().tx_GetAllUserData());
		byte[] written = shadowOf(gatt).getLatestWrittenBytes();
		assertEquals(BleMsgIDs.cmd.BLE_MSG_ID_SET_ALL_USER_DATA.ordinal(), written[2]);
		BluetoothController.getInstance().icg_decode_data(written);

		assertEquals(41, decoded[0].getAge());
		assertEquals(265, decoded[0].getFtpIndex());
		assertEquals(186, decoded[0].getHrMax());
		assertEquals(UserData.Gender.FEMALE, decoded[0].getGender());
		assertEquals(UserData.HrBeltPairingState.PAIRED, decoded[0].getHrBeltPairingState());
		assertEquals(UserData.ColorMode.ON, decoded[0].getColorMode());
		assertEquals(UserData.TrainingMode.HR_TRAINING, decoded[0].getTrainingMode());
	}

	private void notifyFromBike(byte[] bytes) {
		tx.setValue(bytes);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx);
		idle();
	}

	private static AggregateData aggregate(int powerAvg, int kcal, float km, int blueSeconds) {
		AggregateData a = new AggregateData();
		a.setPowerAvg(powerAvg);
		a.setCalories(kcal);
		a.setDistance(km);
		a.setTimeInZone(0, 60);
		a.setTimeInZone(1, blueSeconds);
		return a;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
