/*
 * Decodes fixed-layout data frames received from the bike into UserData, LiveData, AggregateData,
 * power-test and pedalling objects, and passes each one to the matching record method on the
 * BikeData singleton. Each decoder reads set byte offsets from the frame buffer and masks single
 * bytes with 0xFF to get values from 0 to 255. Multi-byte fields are assembled either with
 * ByteUtils or by loading bytes in reverse into a ByteBuffer read as little-endian. Tenth-scaled
 * fields go through the two rescale helpers. The class keeps no per-call state, so the decoders
 * can run in any order on one instance.
 */
package com.talterix.ble;

import com.talterix.ble.common.AggregateData;
import com.talterix.ble.common.AggregateData.TrainingZones;
import com.talterix.ble.common.BikeData;
import com.talterix.ble.common.ICGPedallingData;
import com.talterix.ble.common.LiveData;
import com.talterix.ble.common.PowerTestData;
import com.talterix.ble.common.PowerTestStreamData;
import com.talterix.ble.common.UserData;
import com.talterix.ble.util.ByteUtils;
import com.talterix.ble.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * 
 * RxPatterns class is used for parsing received messages (data frames).
 * Every packet will be parsed and its data will be set into corresponding variables.
 * The decoded data is recorded in the Bike database.
 */
public class RxPatterns {
									
	/**
	 * Returns the constant whose ordinal is i, so a value from the wire must match the enum's
	 * declaration order; an i below zero or at least values().length throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static UserData.TrainingMode convIntToTrainingMode(int i) {return UserData.TrainingMode.values()[i];}
	public static UserData.HrBeltPairingState convIntToHrBeltPairingState(int i) {return UserData.HrBeltPairingState.values()[i];}
	public static UserData.Gender convIntToGender(int i) {return UserData.Gender.values()[i];}
	public static UserData.UserFitnessLevel convIntToUserFitnessLevel(int i) {return UserData.UserFitnessLevel.values()[i];}
	public static UserData.ColorMode convIntToColorMode(int i) {return UserData.ColorMode.values()[i];}

	/**
	 * Tag passed to Log; only decodeSetAllUserData logs.
	 */
	private final static String TAG = "RxPatterns";

	public RxPatterns () {
		
	}


	
	/**
	 * Reads an 8-byte user profile. Byte 0 packs the gender and HR belt pairing bits, bytes 1 to 3
	 * hold age, weight and fitness level, bytes 4 and 5 hold the FTP index, byte 6 holds the
	 * maximum heart rate and byte 7 packs colour and training mode.
	 */
	public void decodeSetAllUserData(DataDecoder.dataFrame inData) {
		UserData userData = new UserData();
		int temp = 0;
        temp = inData.buffer[1] & 0xFF;
        userData.setAge(temp);
        temp = inData.buffer[2] & 0xFF;
        userData.setWeight(Math.round(temp));
        // Bytes 4 and 5 form a big-endian 16-bit value, high byte first; for example 0x01, 0x2C
        // gives 256 + 44 = 300.
        temp = (inData.buffer[4] & 0xFF) << 8;
        temp |= inData.buffer[5] & 0xFF;
        userData.setFtpIndex(temp);
        temp = inData.buffer[6] & 0xFF;
        userData.setHrMax(temp);
        // Bit 0 of byte 0 selects the gender ordinal, 0 or 1.
        temp = inData.buffer[0] & 0x01;
        userData.setGender(convIntToGender(temp));
        temp = inData.buffer[0];
        // Bits 1 and 2 of byte 0 give the pairing ordinal; for byte 0x05 the gender is 1 and the
        // pairing state is (5 >> 1) & 3 = 2.
        temp = (temp >> 0x01) & 0x03;
        userData.setHrBeltPairingState(convIntToHrBeltPairingState(temp));
        temp = inData.buffer[3];
        userData.setUserFitnessLevel(convIntToUserFitnessLevel(temp));
        // Bit 0 of byte 7 is the colour mode; the shift below drops that bit, so the remaining
        // bits are the training mode, for example 0x04 gives colour 0 and training mode 2.
        temp = inData.buffer[7] & 0x01;
        userData.setColorMode(convIntToColorMode(temp));
        temp = inData.buffer[7];
        temp >>= 1;
        userData.setTrainingMode(convIntToTrainingMode(temp));
        // The profile is recorded before it is logged, so the log shows the values as they were
        // handed to BikeData.
        BikeData.getInstance().recordUserDataFromBike(userData);
        
        Log.i(TAG, "Gender: "+ userData.getGender() + "\n" +
        		"Age: " + userData.getAge() + "\n" +
        		"Weight: " + userData.getWeight() + "\n" +
        		"Fitness Level: " + userData.getUserFitnessLevel() + "\n" +
        		"FTP: " + userData.getFtpIndex() + "\n" +
        		"HR Pairing: " + userData.getHrBeltPairingState() + "\n" +
        		"HR max: " + userData.getHrMax() + "\n" +
        		"Training Mode: " + userData.getTrainingMode() + "\n" +
        		"Color Mode: " + userData.getColorMode() + "\n");
        
	}
	
	// The decoded values are not stored anywhere yet.
	public void decodeGeneralStreamData(DataDecoder.dataFrame inData) {
		// Scratch buffer read as little-endian, so each field's bytes are written into it in
		// reverse; slots that are not written stay zero, which keeps the upper bytes of narrower
		// fields empty.
		byte temp[] = new byte[4];
        byte userIdHigh = inData.buffer[0];
        temp[2] = userIdHigh;
        temp[1] = inData.buffer[1];
        temp[0] = inData.buffer[2];
        // Bytes 0 to 2 become a 24-bit big-endian user id; for example 0x01, 0x02, 0x03 gives
        // 0x010203 = 66051.
        int userId =  ByteBuffer.wrap(temp).order(ByteOrder.LITTLE_ENDIAN).getInt();
        int progDuration = inData.buffer[3];
        // Clearing is needed before each field because the previous field's bytes would otherwise
        // remain in the upper slots and corrupt the next value.
        Arrays.fill(temp, (byte)0);
        temp[1] = inData.buffer[4];
        temp[0] = inData.buffer[5];
        int currentRpm =  ByteBuffer.wrap(temp).order(ByteOrder.LITTLE_ENDIAN).getInt();
        Arrays.fill(temp, (byte)0);
        temp[1] = inData.buffer[6];
        temp[0] = inData.buffer[7];
        int currentLoad =  ByteBuffer.wrap(temp).order(ByteOrder.LITTLE_ENDIAN).getInt();
        Arrays.fill(temp, (byte)0);
        temp[3] = inData.buffer[8];
        temp[2] = inData.buffer[9];
        temp[1] = inData.buffer[10];
        temp[0] = inData.buffer[11];
        // Bytes 8 to 11 in big-endian order are read back as an IEEE 754 float.
        float brakeTorque =  ByteBuffer.wrap(temp).order(ByteOrder.LITTLE_ENDIAN).getFloat();
        Arrays.fill(temp, (byte)0);
        temp[3] = inData.buffer[12];
        temp[2] = inData.buffer[13];
        temp[1] = inData.buffer[14];
        temp[0] = inData.buffer[15];
        int currentHr = ByteBuffer.wrap(temp).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}
	
	public void decodeIcgLiveStreamData(DataDecoder.dataFrame inData) {
        // Reads a 29-byte live frame at offsets 0 to 28 and records it as one LiveData.
        int power = ByteUtils.convert16bitToInt(inData.buffer, 0);
        int ftpPercentage = ByteUtils.convert16bitToInt(inData.buffer, 2);
        int trainingZone = inData.buffer[4] & 0xFF;
        int heartRate = inData.buffer[5] & 0xFF;
        int hrMaxPercentage = inData.buffer[6] & 0xFF;
        // Ratios are sent as tenths in one unsigned byte; see rescaleByteToFloat.
        float powerHeartRate = rescaleByteToFloat(inData.buffer[7]);
        float powerWeightRatio = rescaleByteToFloat(inData.buffer[8]);
        int cadence = inData.buffer[9] & 0xFF;
        float speed = rescaleWordToFloat(ByteUtils.convert16bitToInt(inData.buffer, 10));
        int brakeLevel = inData.buffer[12] & 0xFF;
        int lapNumber = inData.buffer[13] & 0xFF;
        // Lap time takes four bytes, 14 to 17, so the lap distance starts at offset 18.
        int lapTimeFromStop = ByteUtils.convert32bitToInt(inData.buffer, 14);
        float lapDistance = rescaleWordToFloat(ByteUtils.convert16bitToInt(inData.buffer, 18));
        int totalNumberOfLaps = inData.buffer[20];
        // Total time takes bytes 21 to 24, which puts total distance at 25 and energy at 27 and
        // 28.
        int totalTime = ByteUtils.convert32bitToInt(inData.buffer, 21);
        float totalDistance = rescaleWordToFloat(ByteUtils.convert16bitToInt(inData.buffer, 25));
        int energyExpended = ByteUtils.convert16bitToInt(inData.buffer, 27);    
        
		LiveData liveData = new LiveData();
		liveData.setPower(power);
		liveData.setFtpPercent(ftpPercentage);
		liveData.setTrainingZone(trainingZone);
		liveData.setHeartRate(heartRate);
		liveData.setHrPercentOfMax(hrMaxPercentage);
		liveData.setPowerToWeightRatio(powerWeightRatio);
		liveData.setPowerToHrRatio(powerHeartRate);
		liveData.setCadence(cadence);
		liveData.setSpeed(speed);
		liveData.setBrakeLevel(brakeLevel);
		liveData.setCurrentLap(lapNumber);
		liveData.setCurrentLapTime(lapTimeFromStop);
		liveData.setCurrentLapDistance(lapDistance);
		liveData.setTotalLaps(totalNumberOfLaps);
		liveData.setWorkoutTime(totalTime);
		liveData.setDistance(totalDistance);
		liveData.setCalories(energyExpended);
		
		BikeData.getInstance().recordLiveDataFromBike(liveData);
	}
	

	
	public void decodeIcgAggregatedData(DataDecoder.dataFrame inData) {
		// Number of training zones; each per-zone array below holds one slot per zone.
		final int M = 5;
        // Reads a 57-byte summary frame, offsets 0 to 56. The scalar fields take bytes 0 to 21 and
        // four blocks of five per-zone values follow.
        int avgPower = ByteUtils.convert16bitToInt(inData.buffer, 0);
        int maxPower = ByteUtils.convert16bitToInt(inData.buffer, 2);
        float avgPowerHeartRate = rescaleByteToFloat(inData.buffer[4]);
        float avgPowerWeightRatio = rescaleByteToFloat(inData.buffer[5]);
        int energyExpended = ByteUtils.convert16bitToInt(inData.buffer, 6);
        int avgHR = inData.buffer[8] & 0xFF;
        int maxHR = inData.buffer[9] & 0xFF;
        int avgCadence = inData.buffer[10] & 0xFF;
        int maxCadence = inData.buffer[11] & 0xFF;
        float totalDistance = rescaleWordToFloat(ByteUtils.convert16bitToInt(inData.buffer, 12));
        float avgSpeed = rescaleWordToFloat(ByteUtils.convert16bitToInt(inData.buffer, 14));
        float maxSpeed = rescaleWordToFloat(ByteUtils.convert16bitToInt(inData.buffer, 16));
        float intensityFactor = rescaleWordToFloat(ByteUtils.convert16bitToInt(inData.buffer, 18));
        float trainingStressScore = rescaleWordToFloat(ByteUtils.convert16bitToInt(inData.buffer, 20));
              
        int timeInZone[] = new int[M];
        int percentInZone[] = new int[M];
        float distanceInZone[] = new float[M];
        int caloriesInZone[] = new int[M];
        
        // Time in zone uses five 16-bit values at 22 + 2k for zone k.
        timeInZone[0] = ByteUtils.convert16bitToInt(inData.buffer, 22);
        timeInZone[1] = ByteUtils.convert16bitToInt(inData.buffer, 24);
        timeInZone[2] = ByteUtils.convert16bitToInt(inData.buffer, 26);
        timeInZone[3] = ByteUtils.convert16bitToInt(inData.buffer, 28);
        timeInZone[4] = ByteUtils.convert16bitToInt(inData.buffer, 30);
        // Percent in zone uses one unsigned byte per zone, at 32 to 36.
        percentInZone[0] = inData.buffer[32] & 0xFF;
        percentInZone[1] = inData.buffer[33] & 0xFF;
        percentInZone[2] = inData.buffer[34] & 0xFF;
        percentInZone[3] = inData.buffer[35] & 0xFF;
        percentInZone[4] = inData.buffer[36] & 0xFF;
        // Distance in zone uses five 16-bit tenths at 37 + 2k, so for example a raw value of 125
        // stores 12.5.
        distanceInZone[0] = rescaleWordToFloat(ByteUtils.convert16bitToInt(inData.buffer, 37));
        distanceInZone[1] = rescaleWordToFloat(ByteUtils.convert16bitToInt(inData.buffer, 39));
        distanceInZone[2] = rescaleWordToFloat(ByteUtils.convert16bitToInt(inData.buffer, 41));
        distanceInZone[3] = rescaleWordToFloat(ByteUtils.convert16bitToInt(inData.buffer, 43));
        distanceInZone[4] = rescaleWordToFloat(ByteUtils.convert16bitToInt(inData.buffer, 45));
        // Calories in zone use five 16-bit values at 47 + 2k; the last one ends at byte 56.
        caloriesInZone[0] = ByteUtils.convert16bitToInt(inData.buffer, 47);
        caloriesInZone[1] = ByteUtils.convert16bitToInt(inData.buffer, 49);
        caloriesInZone[2] = ByteUtils.convert16bitToInt(inData.buffer, 51);
        caloriesInZone[3] = ByteUtils.convert16bitToInt(inData.buffer, 53);
        caloriesInZone[4] = ByteUtils.convert16bitToInt(inData.buffer, 55);
        
        AggregateData aggregateData = new AggregateData();
        
        aggregateData.setPowerAvg(avgPower);
        aggregateData.setPowerMax(maxPower);
        aggregateData.setPowerToHrAvg(avgPowerHeartRate);
        aggregateData.setPowerToWeightAvg(avgPowerWeightRatio);
        aggregateData.setCalories(energyExpended);
        aggregateData.setHrAvg(avgHR);
        aggregateData.setHrMax(maxHR);
        aggregateData.setCadenceAvg(avgCadence);
        aggregateData.setCadenceMax(maxCadence);
        aggregateData.setDistance(totalDistance);
        aggregateData.setSpeedAvg(avgSpeed);
        aggregateData.setSpeedMax(maxSpeed);
        aggregateData.setIntensityFactor(intensityFactor);
        aggregateData.setTrainingStressScore(trainingStressScore);
		// Each zone's ordinal is both the AggregateData slot and the array index, so wire position
		// k maps to the zone whose ordinal is k, and every zone's ordinal must be below M.
		aggregateData.setTimeInZone(TrainingZones.WHITE_ZONE.ordinal(), timeInZone[TrainingZones.WHITE_ZONE.ordinal()]);
		aggregateData.setTimeInZone(TrainingZones.BLUE_ZONE.ordinal(), timeInZone[TrainingZones.BLUE_ZONE.ordinal()]);
		aggregateData.setTimeInZone(TrainingZones.GREEN_ZONE.ordinal(), timeInZone[TrainingZones.GREEN_ZONE.ordinal()]);
		aggregateData.setTimeInZone(TrainingZones.YELLOW_ZONE.ordinal(), timeInZone[TrainingZones.YELLOW_ZONE.ordinal()]);
		aggregateData.setTimeInZone(TrainingZones.RED_ZONE.ordinal(), timeInZone[TrainingZones.RED_ZONE.ordinal()]);
		aggregateData.setPercentInZone(TrainingZones.WHITE_ZONE.ordinal(), percentInZone[TrainingZones.WHITE_ZONE.ordinal()]);
		aggregateData.setPercentInZone(TrainingZones.BLUE_ZONE.ordinal(), percentInZone[TrainingZones.BLUE_ZONE.ordinal()]);
		aggregateData.setPercentInZone(TrainingZones.GREEN_ZONE.ordinal(), percentInZone[TrainingZones.GREEN_ZONE.ordinal()]);
		aggregateData.setPercentInZone(TrainingZones.YELLOW_ZONE.ordinal(), percentInZone[TrainingZones.YELLOW_ZONE.ordinal()]);
		aggregateData.setPercentInZone(TrainingZones.RED_ZONE.ordinal(), percentInZone[TrainingZones.RED_ZONE.ordinal()]);
		aggregateData.setDistanceInZone(TrainingZones.WHITE_ZONE.ordinal(), distanceInZone[TrainingZones.WHITE_ZONE.ordinal()]);
		aggregateData.setDistanceInZone(TrainingZones.BLUE_ZONE.ordinal(), distanceInZone[TrainingZones.BLUE_ZONE.ordinal()]);
		aggregateData.setDistanceInZone(TrainingZones.GREEN_ZONE.ordinal(), distanceInZone[TrainingZones.GREEN_ZONE.ordinal()]);
		aggregateData.setDistanceInZone(TrainingZones.YELLOW_ZONE.ordinal(), distanceInZone[TrainingZones.YELLOW_ZONE.ordinal()]);
		aggregateData.setDistanceInZone(TrainingZones.RED_ZONE.ordinal(), distanceInZone[TrainingZones.RED_ZONE.ordinal()]);
		aggregateData.setCaloriesInZone(TrainingZones.WHITE_ZONE.ordinal(), caloriesInZone[TrainingZones.WHITE_ZONE.ordinal()]);
		aggregateData.setCaloriesInZone(TrainingZones.BLUE_ZONE.ordinal(), caloriesInZone[TrainingZones.BLUE_ZONE.ordinal()]);
		aggregateData.setCaloriesInZone(TrainingZones.GREEN_ZONE.ordinal(), caloriesInZone[TrainingZones.GREEN_ZONE.ordinal()]);
		aggregateData.setCaloriesInZone(TrainingZones.YELLOW_ZONE.ordinal(), caloriesInZone[TrainingZones.YELLOW_ZONE.ordinal()]);
		aggregateData.setCaloriesInZone(TrainingZones.RED_ZONE.ordinal(), caloriesInZone[TrainingZones.RED_ZONE.ordinal()]);
		
		BikeData.getInstance().recordAggregateDataFromBike(aggregateData);
	}
	

	

	/**
	 * Reads an 8-byte power-test frame: power, average power, cadence, level, ramp and heart rate.
	 * It records them, then also writes the first 16-bit field as the user's FTP index.
	 */
	public void decodeIcgPowerTestData(DataDecoder.dataFrame inData) {
		int temp = 0;
       int power = ByteUtils.convert16bitToInt(inData.buffer, 0);
       int avgPower = ByteUtils.convert16bitToInt(inData.buffer, 2);
       int cadence = inData.buffer[4] & 0xFF;
       int pilot = inData.buffer[5] & 0xFF;
       int pilot_offset = inData.buffer[6] & 0xFF;
       int hr = inData.buffer[7] & 0xFF;
       
       PowerTestData powerTestData = new PowerTestData();
       
       powerTestData.setPower(power);
       powerTestData.setPowerAvg(avgPower);
       powerTestData.setCadence(cadence);
       powerTestData.setLevel(pilot);
       powerTestData.setCurrentRamp(pilot_offset);
       powerTestData.setHeartRate(hr);

       BikeData bikeData = BikeData.getInstance();
       bikeData.recordPowerTestDataFromBike(powerTestData);
       
       // The first two bytes also hold the FTP index of the user
       temp = inData.buffer[1] & 0xFF;    
       // Byte 0 is the high byte and byte 1 the low byte, so 0x00, 0xC8 gives an FTP index of 200.
       // The value is written into the UserData that BikeData already holds, after the test data
       // has been recorded.
       temp |= (inData.buffer[0] & 0xFF) << 8;
       bikeData.getUserData().setFtpIndex(temp);
       
	}
	

	/**
	 * Uses the same 8-byte layout as decodeIcgPowerTestData but records a PowerTestStreamData and
	 * does not change the user's FTP index.
	 */
	public void decodeIcgPowerTestStreamData(DataDecoder.dataFrame inData) {
       int power = ByteUtils.convert16bitToInt(inData.buffer, 0);
       int avgPower = ByteUtils.convert16bitToInt(inData.buffer, 2);
       int cadence = inData.buffer[4] & 0xFF;
       int pilot = inData.buffer[5] & 0xFF;
       int pilot_offset = inData.buffer[6] & 0xFF;
       int hr = inData.buffer[7] & 0xFF;
       
       PowerTestStreamData powerTestStreamData = new PowerTestStreamData();
       
       powerTestStreamData.setPower(power);
       powerTestStreamData.setPowerAvg(avgPower);
       powerTestStreamData.setCadence(cadence);
       powerTestStreamData.setLevel(pilot);
       powerTestStreamData.setCurrentRamp(pilot_offset);
       powerTestStreamData.setHeartRate(hr);

       BikeData bikeData = BikeData.getInstance();
       bikeData.recordPowerTestStreamDataFromBike(powerTestStreamData);
       

       
	}
	
	/**
	 * Bytes 0 and 1 hold the current left and right power shares, and bytes 2 and 3 hold their
	 * averages, each read as 0 to 255.
	 */
	public void decodeIcgPedallingData(DataDecoder.dataFrame inData) {
		int leftPercentage = inData.buffer[0] & 0xFF;
		int rightPercentage = inData.buffer[1] & 0xFF;
		int averageLeftPercentage = inData.buffer[2] & 0xFF;
		int averageRightPercentage = inData.buffer[3] & 0xFF;
		
		ICGPedallingData pedallingData = new ICGPedallingData();
		pedallingData.setLeftPowerPercentage(leftPercentage);
		pedallingData.setRightPowerPercentage(rightPercentage);
		pedallingData.setLeftPowerPercentageAvg(averageLeftPercentage);
		pedallingData.setRightPowerPercentageAvg(averageRightPercentage);
		
		BikeData.getInstance().recordPedallingDataFromBike(pedallingData);
		
	}

	
	/**
	 * Treats the byte as unsigned and divides by ten, so 0x2D (45) gives 4.5 and 0xFA (250) gives
	 * 25.0; the result ranges from 0.0 to 25.5.
	 */
	static float rescaleByteToFloat(byte value) {
		return (float)(value & 0xFF) * 1.f / 10.f;
	}
	
	/**
	 * Divides a raw 16-bit reading by ten, for example 1234 gives 123.4.
	 */
	static float rescaleWordToFloat(int value) {
		return (float)value * 1.f / 10.f;
	}

}
