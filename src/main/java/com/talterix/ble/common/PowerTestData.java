package com.talterix.ble.common;

/**
 * Result of a power (FTP) test as the bike sends it (message id 15); BikeData keeps the latest one.
 */
public class PowerTestData
{
	private int power;
	private int powerAvg;
	private int cadence;
	private int level;
	private int currentRamp;
	private int heartRate;

	public int getPower()
	{
		return power;
	}
	public void setPower(int power)
	{
		this.power = power;
	}
	public void setPowerAvg(int powerAvg)
	{
		this.powerAvg = powerAvg;
	}
	public void setCadence(int cadence)
	{
		this.cadence = cadence;
	}
	public void setLevel(int level)
	{
		this.level = level;
	}
	public void setCurrentRamp(int currentRamp)
	{
		this.currentRamp = currentRamp;
	}
	public void setHeartRate(int heartRate)
	{
		this.heartRate = heartRate;
	}
}
