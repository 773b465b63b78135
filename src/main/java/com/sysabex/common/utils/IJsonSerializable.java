package com.sysabex.common.utils;

import org.json.JSONObject;

/**
 * A model that can write itself as JSON.
 */
public interface IJsonSerializable {
	/**
	 * The shown implementation returns a new object on every call and never null.
	 */
	JSONObject serialize();
}
