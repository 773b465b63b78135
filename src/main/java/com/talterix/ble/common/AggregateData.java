/*
 * Holds one set of whole-workout summary figures: averages and maxima for power, heart rate,
 * cadence and speed, totals such as calories and distance, and four per-zone arrays indexed by
 * TrainingZones ordinal. The constructor calls reset so a new object starts at zero,
 * initTestValues fills fixed sample figures, and plain getters and setters move single values in
 * and out. calculateWorkoutSeconds derives total workout time by adding the five time-in-zone
 * slots.
 */
package com.talterix.ble.common;

import java.util.Arrays;

public class AggregateData 
{
	private static final String TAG = "Aggregate Data";
	
	/**
	 * There are five zones in this order, and their ordinals 0 to 4 are the indexes of every
	 * per-zone array below and of the int zone parameter of each zone accessor.
	 */
	public enum TrainingZones {WHITE_ZONE, BLUE_ZONE, GREEN_ZONE, YELLOW_ZONE, RED_ZONE};
	
	private int powerAvg;
	/**
	 * Averages and maxima are stored exactly as the setters receive them; no method here computes
	 * them from samples.
	 */
	private int powerMax;
	private float powerToHrAvg;
	private float powerToWeightAvg;
	private int calories;
	private int hrAvg;
	private int hrMax;
	private int cadenceAvg;
	private int cadenceMax;
	private float distance;
	private float speedAvg;
	private float speedMax;
	private float intensityFactor;
	private float trainingStressScore;
	/**
	 * Each per-zone array is sized from the enum count, so all four hold five slots;
	 * calculateWorkoutSeconds sums indexes 0 to 4 explicitly and so depends on there being exactly
	 * five zones.
	 */
	private int[] timeInZone = new int[TrainingZones.values().length];
	private int[] percentInZone = new int[TrainingZones.values().length];
	private float[] distanceInZone = new float[TrainingZones.values().length];
	private int[] caloriesInZone = new int[TrainingZones.values().length];
	
	public AggregateData()
	{
		reset();
	}
	
	/**
	 * Zeroes every scalar and fills each per-zone array with zero in place, so the same array
	 * objects are reused rather than reallocated.
	 */
	public void reset()
	{
		powerAvg = 0;
		powerMax = 0;
		powerToHrAvg = 0;
		powerToWeightAvg = 0;
		calories = 0;
		hrAvg = 0;
		hrMax = 0;
		cadenceAvg = 0;
		cadenceMax = 0;
		distance = 0;
		speedAvg = 0;
		speedMax = 0;
		intensityFactor = 0;
		trainingStressScore = 0;
		Arrays.fill(timeInZone, 0);
		Arrays.fill(distanceInZone, 0);
		Arrays.fill(percentInZone, 0);
		Arrays.fill(caloriesInZone, 0);
	}

	/**
	 * Overwrites the fields with fixed sample figures; the five percentInZone values add to 100
	 * and the five timeInZone values add to 2765, which calculateWorkoutSeconds then returns.
	 */
	public void initTestValues()
	{
		this.powerAvg = 312;
		this.powerMax = 524;
		this.powerToHrAvg = 2.1f;
		this.powerToWeightAvg = 1.8f;
		this.calories = 2456;
		this.hrAvg = 160;
		this.hrMax = 185;
		this.cadenceAvg = 150;
		this.cadenceMax = 188;
		this.distance = 999.8f;
		this.speedAvg = 98.3f;
		this.speedMax = 99.1f;
		this.intensityFactor = 145.1f;
		this.trainingStressScore = 22.7f;
		this.timeInZone[TrainingZones.WHITE_ZONE.ordinal()] = 65;
		this.timeInZone[TrainingZones.BLUE_ZONE.ordinal()] = 205;
		this.timeInZone[TrainingZones.GREEN_ZONE.ordinal()] = 315;
		this.timeInZone[TrainingZones.YELLOW_ZONE.ordinal()] = 945;
		this.timeInZone[TrainingZones.RED_ZONE.ordinal()] = 1235;
		this.percentInZone[TrainingZones.WHITE_ZONE.ordinal()] = 5;
		this.percentInZone[TrainingZones.BLUE_ZONE.ordinal()] = 10;
		this.percentInZone[TrainingZones.GREEN_ZONE.ordinal()] = 15;
		this.percentInZone[TrainingZones.YELLOW_ZONE.ordinal()] = 45;
		this.percentInZone[TrainingZones.RED_ZONE.ordinal()] = 25;
		this.distanceInZone[TrainingZones.WHITE_ZONE.ordinal()] = 1.5f;
		this.distanceInZone[TrainingZones.BLUE_ZONE.ordinal()] = 2.5f;
		this.distanceInZone[TrainingZones.GREEN_ZONE.ordinal()] = 3.8f;
		this.distanceInZone[TrainingZones.YELLOW_ZONE.ordinal()] = 10.5f;
		this.distanceInZone[TrainingZones.RED_ZONE.ordinal()] = 23.5f;
		this.caloriesInZone[TrainingZones.WHITE_ZONE.ordinal()] = 26;
		this.caloriesInZone[TrainingZones.BLUE_ZONE.ordinal()] = 185;
		this.caloriesInZone[TrainingZones.GREEN_ZONE.ordinal()] = 534;
		this.caloriesInZone[TrainingZones.YELLOW_ZONE.ordinal()] = 1426;
		this.caloriesInZone[TrainingZones.RED_ZONE.ordinal()] = 158;
	}
	
	public int getPowerAvg()
	{
		return powerAvg;
	}
	public void setPowerAvg(int powerAvg)
	{
		this.powerAvg = powerAvg;
	}
	public int getPowerMax()
	{
		return powerMax;
	}
	public void setPowerMax(int powerMax)
	{
		this.powerMax = powerMax;
	}
	public float getPowerToHrAvg()
	{
		return powerToHrAvg;
	}
	public void setPowerToHrAvg(float powerToHrAvg)
	{
		this.powerToHrAvg = powerToHrAvg;
	}
	public float getPowerToWeightAvg()
	{
		return powerToWeightAvg;
	}
	public void setPowerToWeightAvg(float powerToWeightAvg)
	{
		this.powerToWeightAvg = powerToWeightAvg;
	}
	public int getCalories()
	{
		return calories;
	}
	public void setCalories(int calories)
	{
		this.calories = calories;
	}
	public int getHrAvg()
	{
		return hrAvg;
	}
	public void setHrAvg(int hrAvg)
	{
		this.hrAvg = hrAvg;
	}
	public int getHrMax()
	{
		return hrMax;
	}
	public void setHrMax(int hrMax)
	{
		this.hrMax = hrMax;
	}
	public int getCadenceAvg()
	{
		return cadenceAvg;
	}
	public void setCadenceAvg(int cadenceAvg)
	{
		this.cadenceAvg = cadenceAvg;
	}
	public int getCadenceMax()
	{
		return cadenceMax;
	}
	public void setCadenceMax(int cadenceMax)
	{
		this.cadenceMax = cadenceMax;
	}
	public float getDistance()
	{
		return distance;
	}
	public void setDistance(float distance)
	{
		this.distance = distance;
	}
	public float getSpeedAvg()
	{
		return speedAvg;
	}
	public void setSpeedAvg(float speedAvg)
	{
		this.speedAvg = speedAvg;
	}
	public float getSpeedMax()
	{
		return speedMax;
	}
	public void setSpeedMax(float speedMax)
	{
		this.speedMax = speedMax;
	}
	public float getIntensityFactor()
	{
		return intensityFactor;
	}
	public void setIntensityFactor(float intensityFactor)
	{
		this.intensityFactor = intensityFactor;
	}
	public float getTrainingStressScore()
	{
		return trainingStressScore;
	}
	public void setTrainingStressScore(float trainingStressScore)
	{
		this.trainingStressScore = trainingStressScore;
	}
	
	/**
	 * zone is a TrainingZones ordinal; a value outside 0 to 4 throws
	 * ArrayIndexOutOfBoundsException here and in every other per-zone getter and setter.
	 */
	public int getTimeInZone(int zone)
	{
		return timeInZone[zone];
	}
	public void setTimeInZone(int zone, int time)
	{
		this.timeInZone[zone] = time;
	}
	public float getDistanceInZone(int zone)
	{
		return distanceInZone[zone];
	}
	public void setDistanceInZone(int zone, float distance)
	{
		this.distanceInZone[zone] = distance;
	}
	public int getCaloriesInZone(int zone)
	{
		return caloriesInZone[zone];
	}
	public void setCaloriesInZone(int zone, int calories)
	{
		this.caloriesInZone[zone] = calories;
	}
	public int getPercentInZone(int zone)
	{
		return percentInZone[zone];
	}
	public void setPercentInZone(int zone, int percent)
	{
		this.percentInZone[zone] = percent;
	}
	
	/**
	 * Total time is the plain sum of the five per-zone times; with the sample values, 65 + 205 +
	 * 315 + 945 + 1235 gives 2765.
	 */
	public int calculateWorkoutSeconds()
	{
		// Add number of seconds in each zone
		return timeInZone[0] + timeInZone[1] + timeInZone[2] + timeInZone[3] + timeInZone[4];
	}
}
