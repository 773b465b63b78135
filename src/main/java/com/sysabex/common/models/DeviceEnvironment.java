package com.sysabex.common.models;

import com.sysabex.common.utils.IJsonSerializable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's state attached to a crash or an issue, kept as the JSON it was read from.
 */
public class DeviceEnvironment implements Serializable, IJsonSerializable {
	/**
	 * Kept as a string because org.json's JSONObject is not Serializable.
	 */
	private final String mJson;

	private DeviceEnvironment(String json) {
		mJson = json;
	}

	public static DeviceEnvironment desiarialize(JSONObject object) {
		return new DeviceEnvironment(object.toString());
	}

	@Override
	public JSONObject serialize() {
		try {
			// Each call returns a new object, so a caller's edits never change the stored JSON.
			return new JSONObject(mJson);
		} catch (JSONException e) {
			return new JSONObject();
		}
	}
}
