/*
 * Holds left and right pedalling power percentages, both the current reading and an average, as
 * four independent int fields with getters and setters. Nothing here ties left to right, and all
 * four start at the Java default of zero until set.
 */
package com.talterix.ble.common;

public class ICGPedallingData 
{
	private int leftPowerPercentage;
	private int rightPowerPercentage;
	
	private int leftPowerPercentageAvg;
	private int rightPowerPercentageAvg;

	public int getLeftPowerPercentage()
	{
		return leftPowerPercentage;
	}

	public void setLeftPowerPercentage(int leftPowerPercentage)
	{
		this.leftPowerPercentage = leftPowerPercentage;
	}

	public int getRightPowerPercentage()
	{
		return rightPowerPercentage;
	}

	public void setRightPowerPercentage(int rightPowerPercentage)
	{
		this.rightPowerPercentage = rightPowerPercentage;
	}

	public int getLeftPowerPercentageAvg() 
	{
		return leftPowerPercentageAvg; 
	}

	public void setLeftPowerPercentageAvg(int leftPowerPercentageAvg) 
	{
		this.leftPowerPercentageAvg = leftPowerPercentageAvg; 
	}

	public int getRightPowerPercentageAvg() 
	{
		return rightPowerPercentageAvg;
	}

	public void setRightPowerPercentageAvg(int rightPowerPercentageAvg) 
	{
		this.rightPowerPercentageAvg = rightPowerPercentageAvg;
	}
}
