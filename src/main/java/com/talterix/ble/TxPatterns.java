package com.talterix.ble;

import static com.talterix.ble.common.AggregateData.TrainingZones.BLUE_ZONE;
import static com.talterix.ble.common.AggregateData.TrainingZones.GREEN_ZONE;
import static com.talterix.ble.common.AggregateData.TrainingZones.RED_ZONE;
import static com.talterix.ble.common.AggregateData.TrainingZones.WHITE_ZONE;
import static com.talterix.ble.common.AggregateData.TrainingZones.YELLOW_ZONE;

import com.talterix.ble.BleMsgIDs.cmd;
import com.talterix.ble.common.AggregateData;
import com.talterix.ble.common.LiveData;
import com.talterix.ble.common.UserData;
import com.talterix.ble.util.ByteUtils;
import com.talterix.ble.util.IcgDebug;
import com.talterix.ble.util.Log;

import java.nio.charset.Charset;

/**
 * Builds outgoing BLE messages: each tx_ method packs its fields into a fixed-size payload with
 * multi-byte values MSB first, then hands it to DataEncoder with a message ID.
 */
public class TxPatterns {
	byte tx_buffer[];
	DataEncoder dataEncoder = new DataEncoder();
	IcgDebug d = new IcgDebug();

	private static final String TAG = "TxPatterns";

	public byte[] tx_GetAllUserData() {
		Log.d(TAG, "calling tx_GetAllUserData");
		// A request with no payload is sent as a null buffer with length 0.
		return dataEncoder.encodeMessage(null,
				cmd.BLE_MSG_ID_GET_ALL_USER_DATA, 0);
	}

	/**
	 * Packs {@link UserData} into a byte array and returns the encoded
	 * message.
	 **/
	public byte[] tx_SetAllUserData(UserData oUserData) {
		// Fixed 8-byte payload; every byte position below is part of the message layout and must
		// not shift.
		byte[] buffer = new byte[8];

		Log.d(TAG, "calling tx_SetAllUserData");
		// If a getter returns null, packing stops at that field and the message is still sent with
		// the remaining bytes left as zero.
		try {
			/**
			 * Byte: 0 = Bit 0 gender, Bit 1 HR belt pairing state
			 */
			buffer[0] |= oUserData.getGender().ordinal()
					| (oUserData.getHrBeltPairingState().ordinal() << 1);

			/**
			 * Byte: 1 Age.
			 */
			buffer[1] = (byte) oUserData.getAge();

			/**
			 * Byte: 2 Weight.
			 */
			buffer[2] = (byte) (oUserData.getWeight());

			/**
			 * Byte: 3 User fitness level
			 */
			buffer[3] = (byte) (oUserData.getUserFitnessLevel().ordinal());

			/**
			 * Bytes: 4 ~ 5 FTP index
			 */
			buffer[4] = (byte) ((oUserData.getFtpIndex() >>> 8) & 0x00FF);
			// FTP index is sent big-endian; for example 250 becomes 0x00 0xFA.
			buffer[5] = (byte) ((oUserData.getFtpIndex()) & 0x00FF);

			/**
			 * Byte: 6 Max HR
			 */
			buffer[6] = (byte) (oUserData.getHrMax());

			/**
			 * Byte: 7 Bit 0 color mode, Bit 1 training mode
			 */
			buffer[7] |= oUserData.getColorMode().ordinal()
					| (oUserData.getTrainingMode().ordinal() << 1);

		} catch (NullPointerException e) {
			e.printStackTrace();
			Log.e(TAG, "Exception is " + e);
		}

		return dataEncoder.encodeMessage(buffer,
				cmd.BLE_MSG_ID_SET_ALL_USER_DATA, buffer.length);
	}

	/**
	 * Packs FTP RESULT into a byte array and returns the encoded message.
	 **/
	public byte[] tx_SetFtpTestResult(int ftpResult) {
		byte[] buffer = new byte[2];

		Log.d(TAG, "calling tx_SetFtpTestResult");
		try {
			/**
			 * Bytes: 0 ~ 1 16-bit result of the FTP test.
			 */
			buffer[0] = (byte) (ftpResult >>> 8 & 0x00FF);
			buffer[1] = (byte) (ftpResult & 0x00FF);

		} catch (NullPointerException e) {
			e.printStackTrace();
			Log.e(TAG, "Exception is " + e);
		}

		return dataEncoder.encodeMessage(buffer,
				cmd.BLE_MSG_ID_SET_FTP_TEST_RESULT, buffer.length);
	}

	/**
	 * Packs general bike data into a byte array and returns the encoded
	 * message.
	 **/
	public byte[] tx_StreamGeneralBikeData(int ui8TrainingZone, int ui16Power,
			int ui8Cadence, int ui16HeartRate,
			int ui16Speed, float fDistance,
			int ui16Calories) {
		// 16-byte payload: zone, power, cadence, heart rate, speed, distance and calories at fixed
		// offsets.
		byte[] buffer = new byte[16];

		Log.d(TAG, "calling tx_StreamGeneralBikeData");
		try {
			/**
			 * Byte: 0: current training zone
			 */
			buffer[0] = (byte) ui8TrainingZone;

			/**
			 * Bytes: 1 ~ 2: Power as a 16-bit value.
			 */
			buffer[1] = ByteUtils.getMSB_LoWord(ui16Power);
			buffer[2] = ByteUtils.getLSB_LoWord(ui16Power);

			/**
			 * Byte: 3 Cadence
			 */
			buffer[3] = (byte) ui8Cadence;

			/**
			 * Bytes: 4 ~ 5: HeartRate
			 */
			buffer[4] = ByteUtils.getMSB_LoWord(ui16HeartRate);
			buffer[5] = ByteUtils.getLSB_LoWord(ui16HeartRate);

			/**
			 * Bytes: 6 ~ 7: Speed as a 16-bit value.
			 */
			buffer[6] = ByteUtils.getMSB_LoWord(ui16Speed);
			buffer[7] = ByteUtils.getLSB_LoWord(ui16Speed);

			/**
			 * Bytes: 8 ~ 11: Distance, float value converted to bytes in
			 * reversed order.
			 */
			byte[] array = new byte[4];
			ByteUtils.convertFloatToByteArray(fDistance, array, 0);

			// The four float bytes are written in reverse order of how convertFloatToByteArray
			// filled the array.
			buffer[8] = array[3];
			buffer[9] = array[2];
			buffer[10] = array[1];
			buffer[11] = array[0];

			/**
			 * Bytes: 12 ~ 15: Calories as a 32-bit value.
			 */
			buffer[12] = ByteUtils.getMSB_HiWord(ui16Calories);
			buffer[13] = ByteUtils.getLSB_HiWord(ui16Calories);
			buffer[14] = ByteUtils.getMSB_LoWord(ui16Calories);
			buffer[15] = ByteUtils.getLSB_LoWord(ui16Calories);

		} catch (NullPointerException e) {
			e.printStackTrace();
			Log.e(TAG, "Exception is " + e);
		}

		return dataEncoder.encodeMessage(buffer,
				cmd.BLE_MSG_ID_GENERAL_STREAM_DATA, buffer.length);
	}

	/**
	 * Returns the encoded message requesting the phone name.
	 **/
	public byte[] tx_GetPhoneName() {
		// The log tag names tx_requestDisconnect, although this method builds the phone name
		// request.
		Log.d(TAG, "calling tx_requestDisconnect");
		return dataEncoder.encodeMessage(null, cmd.BLE_MSG_ID_GET_PHONE_NAME, 0);
	}

	/**
	 * Packs the phone name as UTF-8 into a byte array and returns the encoded
	 * message.
	 **/
	public byte[] tx_SetPhoneName(String PhoneModel) {
		// The payload length is the UTF-8 byte count, not the character count, so non-ASCII names
		// take more bytes; a null name throws here.
		byte[] buffer = PhoneModel.getBytes(Charset.forName("UTF-8"));

		Log.d(TAG, "calling tx_SetPhoneName");
		return dataEncoder.encodeMessage(buffer, cmd.BLE_MSG_ID_SET_PHONE_NAME,
				buffer.length);
	}

	/**
	 * Packs LiveData into a byte array and returns the encoded message.
	 **/
	public byte[] tx_StreamIcgLiveData(LiveData LiveData) {
		// 29-byte payload; offsets below must match the receiver's layout.
		byte[] buffer = new byte[29];

		Log.d(TAG, "calling tx_StreamIcgLiveData");
		int Power = LiveData.getPower();
		int FtpPercent = LiveData.getFtpPercent();
		int TrainingZone = LiveData.getTrainingZone();
		int HeartRate = LiveData.getHeartRate();
		int HrPercentOfMax = LiveData.getHrPercentOfMax();
		short PowerToWeightRatio = ByteUtils
				.scaleDownFloatToWord(LiveData.getPowerToWeightRatio());
		short PowerToHrRatio = ByteUtils
				.scaleDownFloatToWord(LiveData.getPowerToHrRatio());
		int Cadence = LiveData.getCadence();
		short Speed = ByteUtils.scaleDownFloatToWord(LiveData.getSpeed());
		int BrakeLevel = LiveData.getBrakeLevel();
		int CurrentLap = LiveData.getCurrentLap();
		int CurrentLapTime = LiveData.getCurrentLapTime();
		short CurrentLapDistance = ByteUtils
				.scaleDownFloatToWord(LiveData.getCurrentLapDistance());
		int TotalLaps = LiveData.getTotalLaps();
		int TotalTime = LiveData.getWorkoutTime();
		short TotalDistance = ByteUtils.scaleDownFloatToWord(LiveData
				.getDistance());
		int TotalCalories = LiveData.getCalories();
		// The try block only guards the packing steps; the getters above run outside it, so a null
		// LiveData or a failing getter throws out of this method instead of being logged.
		try {
			/**
			 * Bytes: 0 ~ 1: power as a 16-bit value
			 */
			buffer[0] = ByteUtils.getMSB_LoWord(Power);
			buffer[1] = ByteUtils.getLSB_LoWord(Power);

			/**
			 * Bytes: 2 ~ 3: FTP% as a 16-bit value.
			 */
			buffer[2] = ByteUtils.getMSB_LoWord(FtpPercent);
			buffer[3] = ByteUtils.getLSB_LoWord(FtpPercent);

			/**
			 * Byte: 4: training zone
			 **/
			buffer[4] = (byte) TrainingZone;

			/**
			 * Byte: 5: HR.
			 */
			buffer[5] = (byte) HeartRate;

			/**
			 * Byte: 6: HR percent of max.
			 */
			buffer[6] = (byte) HrPercentOfMax;

			/**
			 * Byte: 7: PowerToHrRatio. scaled value truncated to byte.
			 */
			buffer[7] = (byte) PowerToHrRatio;

			/**
			 * Byte: 8: PowerToWeightRatio. scaled value truncated to byte.
			 */
			buffer[8] = (byte) PowerToWeightRatio;

			/**
			 * Byte: 9: Cadence
			 */
			buffer[9] = (byte) (Cadence & 0xFF);

			/**
			 * Bytes: 10 - 11: Speed as a 16-bit value
			 */
			buffer[10] = ByteUtils.getMSB_LoWord(Speed);
			buffer[11] = ByteUtils.getLSB_LoWord(Speed);

			/**
			 * Byte: 12: brake level
			 */
			buffer[12] = (byte) BrakeLevel;

			/**
			 * Byte: 13: current lap number
			 */
			buffer[13] = (byte) CurrentLap;

			/**
			 * Bytes: 14 - 17: CurrentLapTime as a 32-bit value
			 */
			buffer[14] = ByteUtils.getMSB_HiWord(CurrentLapTime);
			buffer[15] = ByteUtils.getLSB_HiWord(CurrentLapTime);
			buffer[16] = ByteUtils.getMSB_LoWord(CurrentLapTime);
			buffer[17] = ByteUtils.getLSB_LoWord(CurrentLapTime);

			/**
			 * Bytes: 18 - 19: CurrentLapDistance as a 16-bit value
			 */
			buffer[18] = ByteUtils.getMSB_LoWord(CurrentLapDistance);
			buffer[19] = ByteUtils.getLSB_LoWord(CurrentLapDistance);

			/**
			 * Byte: 20: TotalLaps
			 */
			buffer[20] = (byte) TotalLaps;

			/**
			 * Bytes: 21 - 24: TotalTime as a 32-bit value
			 */
			buffer[21] = ByteUtils.getMSB_HiWord(TotalTime);
			buffer[22] = ByteUtils.getLSB_HiWord(TotalTime);
			buffer[23] = ByteUtils.getMSB_LoWord(TotalTime);
			buffer[24] = ByteUtils.getLSB_LoWord(TotalTime);

			/**
			 * Bytes: 25 - 26: TotalDistance as a 16-bit value
			 */
			buffer[25] = ByteUtils.getMSB_LoWord(TotalDistance);
			buffer[26] = ByteUtils.getLSB_LoWord(TotalDistance);

			/**
			 * Bytes: 27 - 28: TotalCalories. Truncated to 16 bits
			 */
			buffer[27] = ByteUtils.getMSB_LoWord(TotalCalories);
			buffer[28] = ByteUtils.getLSB_LoWord(TotalCalories);

			// This call's result is discarded; the message actually returned is built again by the
			// return statement after the try block.
			dataEncoder.encodeMessage(buffer,
					cmd.BLE_MSG_ID_SEND_ICG_LIVE_STREAM_DATA, buffer.length);

		} catch (NullPointerException e) {
			e.printStackTrace();
			Log.e(TAG, "Exception is " + e);
		}

		return dataEncoder.encodeMessage(buffer,
				cmd.BLE_MSG_ID_SEND_ICG_LIVE_STREAM_DATA, buffer.length);
	}

	/**
	 * Packs AggregateData into a byte array and returns the encoded message.
	 **/
	public byte[] tx_StreamIcgAggregatedData(AggregateData AggregateData) {
		// 57-byte payload: 22 bytes of totals, then per-zone time (5 x 2), percent (5 x 1),
		// distance (5 x 2) and calories (5 x 2).
		byte[] buffer = new byte[57];

		Log.d(TAG, "calling tx_StreamIcgAggregatedData");

		// Each per-zone array is indexed by the TrainingZones ordinal when packed, so index i here
		// must hold the value reported by getTimeInZone(i) and its siblings for the zone whose
		// ordinal is i.
		int[] timeInZoneArray = new int[] { 0, 0, 0, 0, 0 };
		byte[] percentInZoneArray = new byte[] { 0, 0, 0, 0, 0 };
		int[] distanceInZoneArray = new int[] { 0, 0, 0, 0, 0 };
		int[] caloriesInZoneArray = new int[] { 0, 0, 0, 0, 0 };

		int PowerAvg = AggregateData.getPowerAvg();
		int PowerMax = AggregateData.getPowerMax();
		byte PowerToHrAvg = ByteUtils.scaleDownFloatToByte(AggregateData
				.getPowerToHrAvg());
		byte PowerToWeightAvg = ByteUtils.scaleDownFloatToByte(AggregateData
				.getPowerToWeightAvg());
		int Calories = AggregateData.getCalories();
		// Heart rate and cadence values above 127 keep their low eight bits and become negative
		// Java bytes; the receiver reads them as unsigned.
		byte HrAvg = (byte) AggregateData.getHrAvg();
		byte HrMax = (byte) AggregateData.getHrMax();
		byte CadenceAvg = (byte) AggregateData.getCadenceAvg();
		byte CadenceMax = (byte) AggregateData.getCadenceMax();
		short Distance = ByteUtils.scaleDownFloatToWord(AggregateData
				.getDistance());
		short SpeedAvg = ByteUtils.scaleDownFloatToWord(AggregateData
				.getSpeedAvg());
		short SpeedMax = ByteUtils.scaleDownFloatToWord(AggregateData
				.getSpeedMax());
		short IntensityFactor = ByteUtils.scaleDownFloatToWord(AggregateData
				.getIntensityFactor());
		short TrainingStressScore = ByteUtils
				.scaleDownFloatToWord(AggregateData.getTrainingStressScore());

		timeInZoneArray[0] = AggregateData.getTimeInZone(0);
		timeInZoneArray[1] = AggregateData.getTimeInZone(1);
		timeInZoneArray[2] = AggregateData.getTimeInZone(2);
		timeInZoneArray[3] = AggregateData.getTimeInZone(3);
		timeInZoneArray[4] = AggregateData.getTimeInZone(4);

		percentInZoneArray[0] = (byte) AggregateData.getPercentInZone(0);
		percentInZoneArray[1] = (byte) AggregateData.getPercentInZone(1);
		percentInZoneArray[2] = (byte) AggregateData.getPercentInZone(2);
		percentInZoneArray[3] = (byte) AggregateData.getPercentInZone(3);
		percentInZoneArray[4] = (byte) AggregateData.getPercentInZone(4);

		// Distance is stored through a scaled 16-bit word, then widened back to int for packing.
		distanceInZoneArray[0] = ByteUtils.scaleDownFloatToWord(AggregateData
				.getDistanceInZone(0));
		distanceInZoneArray[1] = ByteUtils.scaleDownFloatToWord(AggregateData
				.getDistanceInZone(1));
		distanceInZoneArray[2] = ByteUtils.scaleDownFloatToWord(AggregateData
				.getDistanceInZone(2));
		distanceInZoneArray[3] = ByteUtils.scaleDownFloatToWord(AggregateData
				.getDistanceInZone(3));
		distanceInZoneArray[4] = ByteUtils.scaleDownFloatToWord(AggregateData
				.getDistanceInZone(4));

		caloriesInZoneArray[0] = AggregateData.getCaloriesInZone(0);
		caloriesInZoneArray[1] = AggregateData.getCaloriesInZone(1);
		caloriesInZoneArray[2] = AggregateData.getCaloriesInZone(2);
		caloriesInZoneArray[3] = AggregateData.getCaloriesInZone(3);
		caloriesInZoneArray[4] = AggregateData.getCaloriesInZone(4);

		// The getters and scaling calls above run outside this try block, so a null AggregateData
		// throws out of the method instead of being logged here.
		try {
			/**
			 * Bytes: 0 ~ 1: PowerAvg as a 16-bit value
			 */
			buffer[0] = ByteUtils.getMSB_LoWord(PowerAvg);
			buffer[1] = ByteUtils.getLSB_LoWord(PowerAvg);

			/**
			 * Bytes: 2 ~ 3: PowerMax as a 16-bit value
			 */
			buffer[2] = ByteUtils.getMSB_LoWord(PowerMax);
			buffer[3] = ByteUtils.getLSB_LoWord(PowerMax);

			/**
			 * Byte: 4: PowerToHrAvg scaled to a byte.
			 */
			buffer[4] = PowerToHrAvg;

			/**
			 * Byte: 5: PowerToWeightAvg scaled to a byte.
			 */
			buffer[5] = PowerToWeightAvg;

			/**
			 * Bytes:. 6 ~ 7: Calories. Truncated 16 bit value.
			 */
			buffer[6] = ByteUtils.getMSB_LoWord(Calories);
			buffer[7] = ByteUtils.getLSB_LoWord(Calories);

			/**
			 * Bytes:. 8: HrAvg. average heart rate value converted to byte
			 */
			buffer[8] = HrAvg;

			/**
			 * Bytes:. 9: HrMax. maximum heart rate value converted to byte
			 */
			buffer[9] = HrMax;

			/**
			 * Bytes:. 10: CadenceAvg converted to byte
			 */
			buffer[10] = CadenceAvg;

			/**
			 * Bytes:. 11: CadenceMax converted to byte
			 */
			buffer[11] = CadenceMax;

			/**
			 * Bytes:. 12 ~ 13: Distance, MSB first.
			 */
			buffer[12] = ByteUtils.getMSB_LoWord(Distance);
			buffer[13] = ByteUtils.getLSB_LoWord(Distance);

			/**
			 * Bytes: 14 ~ 15: SpeedAvg. float to short formatting
			 */
			buffer[14] = ByteUtils.getMSB_LoWord(SpeedAvg);
			buffer[15] = ByteUtils.getLSB_LoWord(SpeedAvg);

			/**
			 * Bytes: 16 ~ 17: SpeedMax. float to short formatting
			 */
			buffer[16] = ByteUtils.getMSB_LoWord(SpeedMax);
			buffer[17] = ByteUtils.getLSB_LoWord(SpeedMax);

			/**
			 * Bytes: 18 ~ 19: IntensityFactor. float to short formatting
			 */
			buffer[18] = ByteUtils.getMSB_LoWord(IntensityFactor);
			buffer[19] = ByteUtils.getLSB_LoWord(IntensityFactor);

			/**
			 * Bytes: 20 ~ 21: TrainingStressScore. float to short formatting
			 */
			buffer[20] = ByteUtils.getMSB_LoWord(TrainingStressScore);
			buffer[21] = ByteUtils.getLSB_LoWord(TrainingStressScore);

			/**
			 * Bytes: 22 ~ 23: timeInWhiteZone, MSB first.
			 */
			buffer[22] = ByteUtils
					.getMSB_LoWord(timeInZoneArray[WHITE_ZONE.ordinal()]);
			buffer[23] = ByteUtils
					.getLSB_LoWord(timeInZoneArray[WHITE_ZONE.ordinal()]);

			/**
			 * Bytes: 24 ~ 25: timeInBlueZone, MSB first.
			 */
			buffer[24] = ByteUtils.getMSB_LoWord(timeInZoneArray[BLUE_ZONE
					.ordinal()]);
			buffer[25] = ByteUtils.getLSB_LoWord(timeInZoneArray[BLUE_ZONE
					.ordinal()]);

			/**
			 * Bytes: 26 ~ 27: timeInGreenZone, MSB first.
			 */
			buffer[26] = ByteUtils.getMSB_LoWord(timeInZoneArray[GREEN_ZONE
					.ordinal()]);
			buffer[27] = ByteUtils.getLSB_LoWord(timeInZoneArray[GREEN_ZONE
					.ordinal()]);

			/**
			 * Bytes: 28 ~ 29: timeInYellowZone, MSB first.
			 */
			buffer[28] = ByteUtils.getMSB_LoWord(timeInZoneArray[YELLOW_ZONE
					.ordinal()]);
			buffer[29] = ByteUtils.getLSB_LoWord(timeInZoneArray[YELLOW_ZONE
					.ordinal()]);

			/**
			 * Bytes: 30 ~ 31: timeInRedZone, MSB first.
			 */
			buffer[30] = ByteUtils.getMSB_LoWord(timeInZoneArray[RED_ZONE
					.ordinal()]);
			buffer[31] = ByteUtils.getLSB_LoWord(timeInZoneArray[RED_ZONE
					.ordinal()]);

			/**
			 * Byte: 32: percent of time in white zone
			 */
			buffer[32] = percentInZoneArray[WHITE_ZONE.ordinal()];

			/**
			 * Byte: 33: percent of time in blue zone
			 */
			buffer[33] = percentInZoneArray[BLUE_ZONE.ordinal()];

			/**
			 * Byte: 34: percent of time in green zone
			 */
			buffer[34] = percentInZoneArray[GREEN_ZONE.ordinal()];

			/**
			 * Byte: 35: percent of time in yellow zone
			 */
			buffer[35] = percentInZoneArray[YELLOW_ZONE.ordinal()];

			/**
			 * Byte: 36: percent of time in red zone
			 */
			buffer[36] = percentInZoneArray[RED_ZONE.ordinal()];

			/**
			 * Bytes: 37 ~ 38: distanceWhite, MSB first
			 */
			buffer[37] = ByteUtils
					.getMSB_LoWord(distanceInZoneArray[WHITE_ZONE.ordinal()]);
			buffer[38] = ByteUtils
					.getLSB_LoWord(distanceInZoneArray[WHITE_ZONE.ordinal()]);
			/**
			 * Bytes: 39 ~ 40: distanceBlue, MSB first
			 */
			buffer[39] = ByteUtils
					.getMSB_LoWord(distanceInZoneArray[BLUE_ZONE.ordinal()]);
			buffer[40] = ByteUtils
					.getLSB_LoWord(distanceInZoneArray[BLUE_ZONE.ordinal()]);

			/**
			 * Bytes: 41 ~ 42: distanceGreen, MSB first
			 */
			buffer[41] = ByteUtils
					.getMSB_LoWord(distanceInZoneArray[GREEN_ZONE.ordinal()]);
			buffer[42] = ByteUtils
					.getLSB_LoWord(distanceInZoneArray[GREEN_ZONE.ordinal()]);

			/**
			 * Bytes: 43 ~ 44: distanceYellow, MSB first
			 */
			buffer[43] = ByteUtils
					.getMSB_LoWord(distanceInZoneArray[YELLOW_ZONE.ordinal()]);
			buffer[44] = ByteUtils
					.getLSB_LoWord(distanceInZoneArray[YELLOW_ZONE.ordinal()]);

			/**
			 * Bytes: 45 ~ 46: distanceRed, MSB first
			 */
			buffer[45] = ByteUtils
					.getMSB_LoWord(distanceInZoneArray[RED_ZONE.ordinal()]);
			buffer[46] = ByteUtils
					.getLSB_LoWord(distanceInZoneArray[RED_ZONE.ordinal()]);

			/**
			 * Byte: 47 ~ 48: caloriesWhite, MSB first
			 */
			buffer[47] = ByteUtils
					.getMSB_LoWord(caloriesInZoneArray[WHITE_ZONE.ordinal()]);
			buffer[48] = ByteUtils
					.getLSB_LoWord(caloriesInZoneArray[WHITE_ZONE.ordinal()]);

			/**
			 * Byte: 49 ~ 50: caloriesBlue, MSB first
			 */
			buffer[49] = ByteUtils
					.getMSB_LoWord(caloriesInZoneArray[BLUE_ZONE.ordinal()]);
			buffer[50] = ByteUtils
					.getLSB_LoWord(caloriesInZoneArray[BLUE_ZONE.ordinal()]);

			/**
			 * Byte: 51 ~ 52: caloriesGreen, MSB first
			 */
			buffer[51] = ByteUtils
					.getMSB_LoWord(caloriesInZoneArray[GREEN_ZONE.ordinal()]);
			buffer[52] = ByteUtils
					.getLSB_LoWord(caloriesInZoneArray[GREEN_ZONE.ordinal()]);

			/**
			 * Byte: 53 ~ 54: caloriesYellow, MSB first
			 */
			buffer[53] = ByteUtils
					.getMSB_LoWord(caloriesInZoneArray[YELLOW_ZONE.ordinal()]);
			buffer[54] = ByteUtils
					.getLSB_LoWord(caloriesInZoneArray[YELLOW_ZONE.ordinal()]);

			/**
			 * Byte: 55 ~ 56: caloriesRed, MSB first
			 */
			buffer[55] = ByteUtils
					.getMSB_LoWord(caloriesInZoneArray[RED_ZONE.ordinal()]);
			buffer[56] = ByteUtils
					.getLSB_LoWord(caloriesInZoneArray[RED_ZONE.ordinal()]);

		} catch (NullPointerException e) {
			e.printStackTrace();
			Log.e(TAG, "Exception is " + e);
		}

		return dataEncoder.encodeMessage(buffer,
				cmd.BLE_MSG_ID_SEND_ICG_AGGREGATED_STREAM_DATA, buffer.length);
	}

	/**
	 * Returns the encoded disconnect request message.
	 **/
	public byte[] tx_requestDisconnect() {
		Log.d(TAG, "calling tx_requestDisconnect");
		return dataEncoder.encodeMessage(null, cmd.BLE_MSG_ID_REQUEST_DISCONNECT, 0);
	}

}
