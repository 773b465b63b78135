package stubbike;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for the bike (its computer with a BLE radio), played in Robolectric through the Bluetooth
 * shadows. It advertises the Nordic UART service under its name, takes the app's connection and writes,
 * asks for the rider's data and the phone's name, and once a second (on the main looper's clock) streams
 * live and aggregated frames of the ride it computes; after startPowerTest() it runs a ramp test instead,
 * streaming power-test frames and at the end the result. Frames: FF, length, id, payload, XOR, 55.
 */
public class Bike {

	private static final UUID UART = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	private static final UUID RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	private static final UUID TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
	private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final int GET_USER_DATA = 1, SET_USER_DATA = 2, GET_PHONE_NAME = 4, SET_PHONE_NAME = 5, LIVE = 12,
			AGGREGATED = 13, FTP_TEST_RESULT = 15, POWER_TEST = 27;
	/** Zone limits in % of FTP: white, blue, green, yellow, then red. */
	private static final int[] ZONE_MAX = { 55, 75, 90, 105 };
	/** What the rider can hold for an hour, in watts; the ramp test finds it out. */
	private static final int RIDER_FTP = 250;

	private final Handler clock = new Handler(Looper.getMainLooper());
	private final BluetoothGattService uart = new BluetoothGattService(UART, BluetoothGattService.SERVICE_TYPE_PRIMARY);
	private final BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;

	// The rider as the app describes them, and the phone's name.
	private int ftp = 200, hrMax = 190, weight = 75;
	private String phoneName;

	// The ride.
	private int seconds, cadence, level = 10, power, powerMax, cadenceMax, hrMaxSeen;
	private double heartRate = 70, km, kcal, speed, speedMax, powerSum, cadenceSum, heartRateSum, speedSum;
	private final int[] zoneSeconds = new int[5];
	private final double[] zoneKm = new double[5], zoneKcal = new double[5];
	/** Seconds into the ramp test, or -1 when none runs. */
	private int testSeconds = -1;
	private double testPowerSum;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (testSeconds >= 0) {
				testStep();
			} else {
				rideStep();
			}
			clock.postDelayed(this, 1000);
		}
	};

	/** Wraps the app's GATT callback: the bike sees the app's writes and its own link going down. */
	private final BluetoothGattCallback link = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
			if (state == BluetoothProfile.STATE_DISCONNECTED) {
				clock.removeCallbacksAndMessages(null);
			}
			app.onConnectionStateChange(g, status, state);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
				// The app listens: ask who rides and on which phone, then stream.
				clock.post(() -> {
					send(GET_USER_DATA, new byte[0]);
					send(GET_PHONE_NAME, new byte[0]);
				});
				clock.removeCallbacks(tick);
				clock.postDelayed(tick, 1000);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
			received.writeBytes(characteristic.getValue());
			readFrames();
		}
	};

	/** Switches the bike on: it advertises under name at address, to the phone's scans. */
	public Bike(String name, String address) {
		tx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
		uart.addCharacteristic(tx);
		uart.addCharacteristic(new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		// Like a radio, the bike answers a connection a moment later.
		shadowOf(device).setGattConnectionInterceptor(g -> clock.post(() -> accept(g)));
		byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
		// Advertising data: flags, the complete list of 128-bit services (little-endian), the complete name.
		ByteBuffer advert = ByteBuffer.allocate(3 + 18 + 2 + nameBytes.length).order(ByteOrder.LITTLE_ENDIAN)
				.put(new byte[] { 2, 0x01, 0x06, 17, 0x07 }).putLong(UART.getLeastSignificantBits())
				.putLong(UART.getMostSignificantBits()).put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
				new ScanResult(device, ScanRecord.parseFromBytes(advert.array()), -60, 0));
	}

	private void accept(BluetoothGatt g) {
		gatt = g;
		app = shadowOf(g).getGattCallback();
		shadowOf(g).setGattCallback(link);
		shadowOf(g).addDiscoverableService(uart);
		shadowOf(g).notifyConnection(g.getDevice().getAddress());
	}

	/** The rider presses the bike's test key: a ramp test starts at the next second. */
	public void startPowerTest() {
		testSeconds = 0;
		testPowerSum = 0;
	}

	public int seconds() {
		return seconds;
	}

	public int power() {
		return power;
	}

	public int cadence() {
		return cadence;
	}

	public int heartRate() {
		return (int) heartRate;
	}

	public double km() {
		return km;
	}

	/** The FTP the app gave for the rider. */
	public int riderFtp() {
		return ftp;
	}

	public String phoneName() {
		return phoneName;
	}

	/** One second of riding at the bike's level, with a cadence that swings between 77 and 93. */
	private void rideStep() {
		seconds++;
		cadence = 85 + (int) Math.round(8 * Math.sin(seconds / 10.0));
		move(cadence * level / 4);
		int zone = 0;
		while (zone < ZONE_MAX.length && power * 100 / ftp > ZONE_MAX[zone]) {
			zone++;
		}
		zoneSeconds[zone]++;
		zoneKm[zone] += speed / 3600;
		zoneKcal[zone] += power / 1000.0;
		powerSum += power;
		cadenceSum += cadence;
		heartRateSum += heartRate;
		speedSum += speed;
		powerMax = Math.max(powerMax, power);
		cadenceMax = Math.max(cadenceMax, cadence);
		hrMaxSeen = Math.max(hrMaxSeen, heartRate());
		speedMax = Math.max(speedMax, speed);

		int hr = Math.max(heartRate(), 1);
		send(LIVE, ByteBuffer.allocate(29).putShort((short) power).putShort((short) (power * 100 / ftp)).put((byte) zone)
				.put((byte) hr).put((byte) (hr * 100 / hrMax)).put((byte) (power * 10 / hr)).put((byte) (power * 10 / weight))
				.put((byte) cadence).putShort(tenths(speed)).put((byte) level).put((byte) 1).putInt(seconds)
				.putShort(tenths(km)).put((byte) 1).putInt(seconds).putShort(tenths(km)).putShort((short) kcal).array());

		ByteBuffer aggregated = ByteBuffer.allocate(57).putShort((short) (powerSum / seconds)).putShort((short) powerMax)
				.put((byte) (powerSum * 10 / heartRateSum)).put((byte) (powerSum * 10 / seconds / weight)).putShort((short) kcal)
				.put((byte) (heartRateSum / seconds)).put((byte) hrMaxSeen).put((byte) (cadenceSum / seconds))
				.put((byte) cadenceMax).putShort(tenths(km)).putShort(tenths(speedSum / seconds)).putShort(tenths(speedMax));
		double intensity = powerSum / seconds / ftp;
		aggregated.putShort(tenths(intensity)).putShort(tenths(seconds * intensity * intensity * 100 / 3600));
		for (int z = 0; z < 5; z++) {
			aggregated.putShort((short) zoneSeconds[z]);
		}
		for (int z = 0; z < 5; z++) {
			aggregated.put((byte) (zoneSeconds[z] * 100 / seconds));
		}
		for (int z = 0; z < 5; z++) {
			aggregated.putShort(tenths(zoneKm[z]));
		}
		for (int z = 0; z < 5; z++) {
			aggregated.putShort((short) zoneKcal[z]);
		}
		send(AGGREGATED, aggregated.array());
	}

	/**
	 * One second of the ramp test at 90 rpm: one level up each minute until the rider can't hold the
	 * step (above 4/3 of their FTP); the result is 3/4 of the best minute's power.
	 */
	private void testStep() {
		int step = testSeconds / 60;
		cadence = 90;
		move(cadence * (8 + step) / 4);
		testSeconds++;
		testPowerSum += power;
		if (power * 3 > RIDER_FTP * 4) {
			testSeconds = -1;
			send(FTP_TEST_RESULT, testFrame(cadence * (7 + step) / 4 * 3 / 4, step));
		} else {
			send(POWER_TEST, testFrame(power, step));
		}
	}

	private byte[] testFrame(int watts, int step) {
		return ByteBuffer.allocate(8).putShort((short) watts).putShort((short) (testPowerSum / testSeconds))
				.put((byte) cadence).put((byte) (8 + step)).put((byte) step).put((byte) heartRate()).array();
	}

	/** Pedals one second at this power: speed, distance, energy and a heart rate that follows the effort. */
	private void move(int watts) {
		power = watts;
		speed = cadence * 0.4;
		km += speed / 3600;
		kcal += power / 1000.0;
		heartRate += (60 + 110.0 * power / RIDER_FTP - heartRate) / 30;
	}

	private static short tenths(double value) {
		return (short) (value * 10);
	}

	/** Notifies a frame in chunks of at most 20 bytes, as the radio carries it. */
	private void send(int id, byte[] payload) {
		byte[] frame = new byte[payload.length + 5];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) (payload.length + 2);
		frame[2] = (byte) id;
		System.arraycopy(payload, 0, frame, 3, payload.length);
		for (int i = 1; i < frame.length - 2; i++) {
			frame[frame.length - 2] ^= frame[i];
		}
		frame[frame.length - 1] = 0x55;
		for (int at = 0; at < frame.length; at += 20) {
			tx.setValue(Arrays.copyOfRange(frame, at, Math.min(at + 20, frame.length)));
			app.onCharacteristicChanged(gatt, tx);
		}
	}

	/** Takes the complete frames the app has written: the rider's data and the phone's name. */
	private void readFrames() {
		byte[] in = received.toByteArray();
		while (in.length >= 5 && in.length >= (in[1] & 0xFF) + 3) {
			byte[] payload = Arrays.copyOfRange(in, 3, (in[1] & 0xFF) + 1);
			if (in[2] == SET_USER_DATA) {
				weight = payload[2] & 0xFF;
				ftp = (payload[4] & 0xFF) << 8 | payload[5] & 0xFF;
				hrMax = payload[6] & 0xFF;
			} else if (in[2] == SET_PHONE_NAME) {
				phoneName = new String(payload, StandardCharsets.UTF_8);
			}
			in = Arrays.copyOfRange(in, (in[1] & 0xFF) + 3, in.length);
		}
		received.reset();
		received.writeBytes(in);
	}
}
