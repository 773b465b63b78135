/*
 * Carries one snapshot of in-workout readings from the bike: power and its FTP percentage, zone,
 * heart rate, ratios, cadence, speed, brake level, lap progress, elapsed time, distance and
 * calories. Values are stored exactly as the setters receive them; nothing here computes or checks
 * one value from another.
 */
package com.talterix.ble.common;

public class LiveData 
{
	private static final String TAG = "Live Data";
	
	private int power;
	private int ftpPercent;
	/**
	 * Stored as a plain int; no check ties it to the five AggregateData.TrainingZones values.
	 */
	private int trainingZone;
	private int heartRate;
	private int hrPercentOfMax;
	private float powerToWeightRatio;
	private float powerToHrRatio;
	private int cadence;
	private float speed;
	private int brakeLevel;
	/**
	 * The lap fields are independent: currentLap is not checked against totalLaps, and
	 * currentLapTime and currentLapDistance are kept apart from the workout-wide workoutTime and
	 * distance.
	 */
	private int currentLap;
	private int currentLapTime;
	private float currentLapDistance;
	private int totalLaps;
	private int workoutTime;
	private float distance;
	private int calories;
	
	public LiveData()
	{
		reset();
	}
	
	/**
	 * Sets every field back to zero; Java already zeroes the fields of a new object, so calling
	 * this again is what lets an existing object be cleared for reuse.
	 */
	public void reset()
	{
		power = 0;
		ftpPercent = 0;
		trainingZone = 0;
		heartRate = 0;
		hrPercentOfMax = 0;
		powerToWeightRatio = 0;
		powerToHrRatio = 0;
		cadence = 0;
		speed = 0;
		brakeLevel = 0;
		currentLap = 0;
		currentLapTime = 0;
		currentLapDistance = 0;
		totalLaps = 0;
		workoutTime = 0;
		distance = 0;
		calories = 0;
	}
	
	/**
	 * Fills fixed sample readings, for example power 1234 at 85 percent FTP and heart rate 185 at
	 * 60 percent of max; each field is set on its own, so the figures need not agree with one
	 * another.
	 */
	public void initTestValues()
	{
		cadence = 100;
		power = 1234;
		ftpPercent = 85;
		trainingZone = 1;
		heartRate = 185;
		hrPercentOfMax = 60;
		powerToWeightRatio = 1.5f;
		powerToHrRatio = 1.3f;
		speed = 15.7f;
		brakeLevel = 56;
		currentLap = 2;
		currentLapTime = 128;
		currentLapDistance = 4.5f;
		totalLaps = 5;
		workoutTime = 942;
		distance = 23.4f;
		calories = 2654;
	}
	
	public int getPower()
	{
		return power;
	}
	public void setPower(int power)
	{
		this.power = power;
	}
	public int getFtpPercent()
	{
		return ftpPercent;
	}
	public void setFtpPercent(int ftpPercent)
	{
		this.ftpPercent = ftpPercent;
	}
	public int getTrainingZone()
	{
		return trainingZone;
	}
	public void setTrainingZone(int trainingZone)
	{
		this.trainingZone = trainingZone;
	}
	public int getHeartRate()
	{
		return heartRate;
	}
	public void setHeartRate(int heartRate)
	{
		this.heartRate = heartRate;
	}
	public int getHrPercentOfMax()
	{
		return hrPercentOfMax;
	}
	public void setHrPercentOfMax(int hrPercentOfMax)
	{
		this.hrPercentOfMax = hrPercentOfMax;
	}
	public float getPowerToWeightRatio()
	{
		return powerToWeightRatio;
	}
	public void setPowerToWeightRatio(float powerToWeightRatio)
	{
		this.powerToWeightRatio = powerToWeightRatio;
	}
	public float getPowerToHrRatio()
	{
		return powerToHrRatio;
	}
	public void setPowerToHrRatio(float powerToHrRatio)
	{
		this.powerToHrRatio = powerToHrRatio;
	}
	public int getCadence()
	{
		return cadence;
	}
	public void setCadence(int cadence)
	{
		this.cadence = cadence;
	}
	public float getSpeed()
	{
		return speed;
	}
	public void setSpeed(float speed)
	{
		this.speed = speed;
	}
	public int getBrakeLevel()
	{
		return brakeLevel;
	}
	public void setBrakeLevel(int brakeLevel)
	{
		this.brakeLevel = brakeLevel;
	}
	public int getCurrentLap()
	{
		return currentLap;
	}
	public void setCurrentLap(int currentLap)
	{
		this.currentLap = currentLap;
	}
	public int getCurrentLapTime()
	{
		return currentLapTime;
	}
	public void setCurrentLapTime(int currentLapTime)
	{
		this.currentLapTime = currentLapTime;
	}
	public float getCurrentLapDistance()
	{
		return currentLapDistance;
	}
	public void setCurrentLapDistance(float currentLapDistance)
	{
		this.currentLapDistance = currentLapDistance;
	}
	public int getTotalLaps()
	{
		return totalLaps;
	}
	public void setTotalLaps(int totalLaps)
	{
		this.totalLaps = totalLaps;
	}
	public int getWorkoutTime()
	{
		return workoutTime;
	}
	public void setWorkoutTime(int workoutTime)
	{
		this.workoutTime = workoutTime;
	}
	public float getDistance()
	{
		return distance;
	}
	public void setDistance(float distance)
	{
		this.distance = distance;
	}
	public int getCalories()
	{
		return calories;
	}
	public void setCalories(int calories)
	{
		this.calories = calories;
	}
}
