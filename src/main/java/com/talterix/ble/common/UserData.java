/*
 * A plain mutable settings holder with four int fields and five enum fields. The setters store
 * values without checks. The int fields start at 0, and the enum fields start at MALE, NOT_PAIRED,
 * VERY_LOW, OFF and POWER_TRAINING until they are set.
 */
package com.talterix.ble.common;

/**
 * The rider's settings shared with the bike computer (message ids 1 and 2). Each enum's ordinal is
 * its wire value, so the order of the constants is part of the payload layout.
 */
public class UserData
{
	/**
	 * Wire values follow declaration order: MALE is 0 and FEMALE is 1.
	 */
	public enum Gender { MALE, FEMALE }
	public enum HrBeltPairingState { NOT_PAIRED, PAIRING, PAIRED, PAIRING_FAILED }
	/**
	 * VERY_LOW is 0 and VERY_HIGH is 4. The app builds this level by indexing values() with the
	 * account's fitness int, so that int must be from 0 to 4.
	 */
	public enum UserFitnessLevel { VERY_LOW, LOW, MODERATE, HIGH, VERY_HIGH }
	/**
	 * OFF is 0 and ON is 1. The app maps its boolean colour mode onto these two values.
	 */
	public enum ColorMode { OFF, ON }
	public enum TrainingMode { POWER_TRAINING, HR_TRAINING }

	/**
	 * All four ints stay 0 until they are set. The app fills them from the logged-in account
	 * before they go to the bike.
	 */
	private int age;
	private int weight;
	private int ftpIndex;
	private int hrMax;
	private Gender gender = Gender.MALE;
	/**
	 * Unlike the other settings, the app's account copy neither sets nor reads this field.
	 */
	private HrBeltPairingState hrBeltPairingState = HrBeltPairingState.NOT_PAIRED;
	private UserFitnessLevel userFitnessLevel = UserFitnessLevel.VERY_LOW;
	private ColorMode colorMode = ColorMode.OFF;
	private TrainingMode trainingMode = TrainingMode.POWER_TRAINING;

	public int getAge()
	{
		return age;
	}
	public void setAge(int age)
	{
		this.age = age;
	}
	public int getWeight()
	{
		return weight;
	}
	public void setWeight(int weight)
	{
		this.weight = weight;
	}
	public int getFtpIndex()
	{
		return ftpIndex;
	}
	public void setFtpIndex(int ftpIndex)
	{
		this.ftpIndex = ftpIndex;
	}
	public int getHrMax()
	{
		return hrMax;
	}
	public void setHrMax(int hrMax)
	{
		this.hrMax = hrMax;
	}
	public Gender getGender()
	{
		return gender;
	}
	public void setGender(Gender gender)
	{
		this.gender = gender;
	}
	public HrBeltPairingState getHrBeltPairingState()
	{
		return hrBeltPairingState;
	}
	public void setHrBeltPairingState(HrBeltPairingState hrBeltPairingState)
	{
		this.hrBeltPairingState = hrBeltPairingState;
	}
	public UserFitnessLevel getUserFitnessLevel()
	{
		return userFitnessLevel;
	}
	public void setUserFitnessLevel(UserFitnessLevel userFitnessLevel)
	{
		this.userFitnessLevel = userFitnessLevel;
	}
	public ColorMode getColorMode()
	{
		return colorMode;
	}
	public void setColorMode(ColorMode colorMode)
	{
		this.colorMode = colorMode;
	}
	public TrainingMode getTrainingMode()
	{
		return trainingMode;
	}
	public void setTrainingMode(TrainingMode trainingMode)
	{
		this.trainingMode = trainingMode;
	}
}
