/*
 * Captures a crash report, made of a stack trace, identifiers, a timestamp and an optional device
 * environment, and converts it to and from JSON. serialize gathers the identifiers into a map for
 * JSONSerializeHelper and then adds the environment as a nested object; desiarialize reads the
 * same keys back, so the two must change together. Only the stack trace travels, Base64-encoded
 * under LOG; the message and logcat text are never written.
 */
package com.sysabex.common.models;

import android.text.TextUtils;
import android.util.Base64;

import com.sysabex.common.utils.IJsonSerializable;
import com.sysabex.common.utils.JSONSerializeHelper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Crash implements IJsonSerializable, Serializable {
	/**
	 * Optional; serialize leaves DEVICE_ENV out while it is null.
	 */
	private DeviceEnvironment mState;
	
	private String mExceptionMessage;
	private String mExceptionStackTrace;
	private String mLogCat;
	
	/**
	 * Boxed, so it stays null on instances from getEmpty until a setter runs.
	 */
	private Long mRid;
	private Long mUid;
	private String mApiKey;
	private String mAppId;
	private String mAccessToken;
	private long mCreatedAt;

    
	/**
	 * Returns an instance with every field null or zero, including state and stack trace.
	 */
	public static Crash getEmpty(){
		return new Crash();
	}
	
	/**
	 * Sets identifiers and time only; state, message, stack trace and logcat stay null until their
	 * setters run.
	 */
	public Crash(Long rid, Long uid, String api_key, String app_id, String access_token, long time){
		mRid = rid;		
		mUid = uid;
		mApiKey = api_key;		
		mAccessToken = access_token;
		mAppId = app_id;
		mCreatedAt = time;
	}
	
	public void setCurrentRequirementId(long rid){
		mRid = rid;
	}
	
	public void setUserId(long uid){
		mUid = uid;
	}	
	
	public void setApiKey(String api_key){
		mApiKey = api_key;
	}
	
	public void setAppId(String app_id){
		mAppId = app_id;
	}
	
	public void setAccessToken(String access_token){
		mAccessToken = access_token;
	}	
	
	public void setTime(long time){
		mCreatedAt = time;
	}
	
	private Crash(){
	}
	
	
	public void setState(DeviceEnvironment state){
		mState = state;
	}
	
	public DeviceEnvironment getState(){
		return mState;
	}	
	
	public void setMessage(String message){
		mExceptionMessage = message;
	}

	public void setStackTrace(String stackTrace){
		mExceptionStackTrace = stackTrace;
	}     
	
	public void setLogCat(String logcat){
		mLogCat = logcat;
	}
	
	public String getExceptionMessage(){
		return mExceptionMessage;
	}
	
	public String getExceptionStackTrace(){
		return mExceptionStackTrace;
	}	
	
	public Long getRid(){
		return mRid;
	}
	
	public Long getUid(){
		return mUid;
	}	
	
	public String getApiKey(){
		return mApiKey;
	}
	
	public String getAccessToken(){
		return mAccessToken;
	}	
	
	public long getTime(){
		return mCreatedAt;
	}	
	
	
	public String getLogCat(){
		return mLogCat;
	}
	
	@Override
	public String toString() {
		// Never returns null, so serialize can call getBytes on the result even before
		// setStackTrace.
		return mExceptionStackTrace == null ? "" : mExceptionStackTrace;
	}

	@Override
	public JSONObject serialize() {
		Map<String, Object> map = new HashMap<String, Object>();
		
		map.put(ApiField.ACCESS_TOKEN, mAccessToken);
		map.put(ApiField.API_KEY, mApiKey);
		// Encodes with the platform default charset, and desiarialize decodes with the default
		// too, so a round trip on one device restores the same text.
		map.put(ApiField.LOG, Base64.encodeToString(toString().getBytes(), Base64.DEFAULT));
		
		map.put(ApiField.USER_ID, mUid);
		map.put(ApiField.REQUIREMENT_ID, mRid);
		map.put(ApiField.APP_ID, mAppId);
		map.put(ApiField.ACTION_TIME, mCreatedAt);
		
		JSONObject json = JSONSerializeHelper.serialize(map);
		
		// The environment is added after the map is serialized; a JSONException here is printed
		// and the JSON is still returned without it.
		try {
			if(mState != null){
				json.put(ApiField.DEVICE_ENV, mState.serialize());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json;
	}
	
	static public Crash desiarialize(JSONObject object){
		Crash crash = new Crash();
		try{
			crash.mAccessToken = JSONSerializeHelper.getString(object, ApiField.ACCESS_TOKEN);
			crash.mApiKey = JSONSerializeHelper.getString(object, ApiField.API_KEY);
			
			String log = JSONSerializeHelper.getString(object, ApiField.LOG);	
			
			// An absent or empty LOG leaves the stack trace null.
			if(!TextUtils.isEmpty(log)){
				crash.mExceptionStackTrace = new String( Base64.decode(log, Base64.DEFAULT));				
			}
			
			crash.mAppId = JSONSerializeHelper.getString(object, ApiField.APP_ID);	
			crash.mUid = JSONSerializeHelper.getLong(object, ApiField.USER_ID);
			crash.mRid = JSONSerializeHelper.getLong(object, ApiField.REQUIREMENT_ID);
			crash.mCreatedAt = JSONSerializeHelper.getLong(object, ApiField.ACTION_TIME);
			
			JSONObject jsonObject = JSONSerializeHelper.getJSONObject(object, ApiField.DEVICE_ENV);
			
			if(jsonObject != null){
				crash.mState = DeviceEnvironment.desiarialize(jsonObject);
			}
			
		}catch(JSONException e){
			// A JSONException still returns the partly filled crash with the fields read so far;
			// any other exception, caught below, returns null.
			e.printStackTrace();
		}catch (Exception e) {
			return null;
		}
		
		return crash;
	}


}
