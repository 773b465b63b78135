/*
 * Holds the latest streamed reading during a power test: current and average power, cadence,
 * level, current ramp and heart rate. The constructor calls reset to zero all six fields, and
 * plain getters and setters move each value in and out; nothing here derives one field from
 * another.
 */
package com.talterix.ble.common;

public class PowerTestStreamData
{
	
	private static final String TAG = "Power Test Stream Data";
	
	private int power;
	private int powerAvg;
	private int cadence;
	private int level;
	private int currentRamp;
	private int heartRate;
	
	public PowerTestStreamData()
	{
		reset();
	}
	
	public void reset()
	{
		power = 0;
		powerAvg = 0;
		cadence = 0;
		level = 0;
		currentRamp = 0;
		heartRate = 0;
	}

	public int getPower()
	{
		return power;
	}
	public void setPower(int power)
	{
		this.power = power;
	}
	public int getPowerAvg()
	{
		return powerAvg;
	}
	public void setPowerAvg(int powerAvg)
	{
		this.powerAvg = powerAvg;
	}
	public int getCadence()
	{
		return cadence;
	}
	public void setCadence(int cadence)
	{
		this.cadence = cadence;
	}
	public int getLevel()
	{
		return level;
	}
	public void setLevel(int level)
	{
		this.level = level;
	}
	public int getCurrentRamp()
	{
		return currentRamp;
	}
	public void setCurrentRamp(int currentRamp)
	{
		this.currentRamp = currentRamp;
	}
	public int getHeartRate()
	{
		return heartRate;
	}
	public void setHeartRate(int heartRate)
	{
		this.heartRate = heartRate;
	}
}
