/*
 * Keeps one shared holder, reached through getInstance, for the latest packet of each kind
 * received from the bike, plus a Session. Each record method first passes the new packet to the
 * session and then keeps the packet itself as the current one, so getters return the caller's
 * object rather than a copy; user data bypasses the session. resetSession swaps in fresh objects
 * for a new workout.
 */
package com.talterix.ble.common;

import com.talterix.ble.util.Log;

import java.util.AbstractList;

public class BikeData
{
	private static final String TAG = "BikeData";
	
	private static BikeData instance = null;
	
	private AggregateData aggregateData = new AggregateData();
	private LiveData liveData = new LiveData();
	private PowerTestData powerTestData = new PowerTestData();
	/**
	 * Unlike the other fields this starts null, so getPowerTestStreamData returns null until
	 * recordPowerTestStreamDataFromBike has run.
	 */
	private PowerTestStreamData powerTestStreamData;
	private UserData userData = new UserData();
	private Session session = new Session();
	private ICGPedallingData pedallingData = new ICGPedallingData();
	
	protected BikeData()
	{
		
	}
	
	/**
	 * Creates the instance on the first call and returns that same object afterwards; the
	 * protected constructor stops classes outside the package and its subclasses from creating
	 * more.
	 */
	public static BikeData getInstance()
	{
		if(instance == null)
		{
			instance = new BikeData();
		}
		return instance;
	}
	
	public AggregateData getAggregateData()
	{
		return aggregateData;
	}
	public LiveData getLiveData()
	{
		return liveData;
	}
	public PowerTestData getPowerTestData()
	{
		return powerTestData;
	}
	public PowerTestStreamData getPowerTestStreamData()
	{
		return powerTestStreamData;
	}
	public UserData getUserData()
	{
		return userData;
	}
	public Session getSession()
	{
		return session;
	}
	public ICGPedallingData getPedallingData()
	{
		return pedallingData;
	}
	
	/**
	 * Replaces five of the seven holders; userData and powerTestStreamData keep their current
	 * values across a reset.
	 */
	public void resetSession()
	{
		this.aggregateData = new AggregateData();
		this.liveData = new LiveData();
		this.powerTestData = new PowerTestData();
		this.session = new Session();
		this.pedallingData = new ICGPedallingData();
	}
	
	/**
	 * These six delegate to whichever Session is current, so after resetSession they read from the
	 * new session.
	 */
	public AbstractList<Float> ftpPer10s()
	{
		return session.ftpPer10s();
	}
	public AbstractList<Float> ftpPer30s()
	{
		return session.ftpPer30s();
	}
	public AbstractList<Float> ftpPer60s()
	{
		return session.ftpPer60s();
	}
	public AbstractList<Float> hrpmPer10s()
	{
		return session.hrpmPer10s();
	}
	public AbstractList<Float> hrpmPer30s()
	{
		return session.hrpmPer30s();
	}
	public AbstractList<Float> hrpmPer60s()
	{
		return session.hrpmPer60s();
	}
	
	public void recordLiveDataFromBike(LiveData input)
	{
		session.updateValuesFromLiveData(input);
		
		this.liveData = input;
	}
	
	public void recordAggregateDataFromBike(AggregateData input)
	{
		session.updateValuesFromAggregateData(input);
		
		this.aggregateData = input;
	}
	
	public void recordPowerTestDataFromBike(PowerTestData input)
	{
		session.updateValuesFromPowerTestData(input);
		
		this.powerTestData = input;
	}
	
	public void recordPowerTestStreamDataFromBike(PowerTestStreamData input)
	{
		session.updateValuesFromPowerTestStreamData(input);

		this.powerTestStreamData = input;
	}
	
	public void recordUserDataFromBike(UserData input)
	{
		Log.d(TAG, "recordUserDataFromBike: this UserData packet will be entirely copied over.");
		
		this.userData = input;
	}
	
	public void recordPedallingDataFromBike(ICGPedallingData input)
	{
		session.updateValuesFromPedallingData(input);
		this.pedallingData = input;
		
	}
}
