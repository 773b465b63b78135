/*
 * Converts maps and lists into org.json objects and arrays, and reads typed values out of JSON
 * objects. serialize recurses: maps go through createJsonObject and lists through createJSONArray,
 * which chooses one path for the whole list from its first element. Entries whose value is null
 * are dropped instead of being written as JSON null. The getters return null when a key is missing
 * or holds JSON null; otherwise they defer to the org.json getters, which throw JSONException on a
 * type mismatch.
 */
package com.sysabex.common.utils;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JSONSerializeHelper {

	public static JSONObject serialize(Map<String, Object> data) {
		return createJsonObject(data);
	}

	private static JSONObject createJsonObject(Map<String, Object> data) {
		JSONObject json = new JSONObject();
		if (data == null) {
			return json;
		}
		for (String key : data.keySet()) {
			
			Object value = data.get(key);
			if (value == null) {
				continue;
			}
			if (value instanceof List) {
				putValue(json, key, createJSONArray((List<?>) value));
				continue;
			}
			if (value instanceof Map) {
				// A nested map is passed straight to the org.json constructor rather than back to
				// createJsonObject, so its inner lists and maps follow org.json's wrapping rules,
				// not this class's.
				putValue(json, key, new JSONObject((Map<String, ?>) value));
				continue;
			}
			putValue(json, key, value);
		}
		return json;
	}

	@SuppressWarnings("unchecked")
	private static JSONArray createJSONArray(List<?> arg) {
		// Null and empty lists both become [].
		if (arg == null || arg.isEmpty()) {
			return new JSONArray();
		}
		// The first element decides the path for every element, so the list is handled as uniform:
		// [{a:1},{b:2}] sends each map through createJsonObject.
		if (arg.get(0) instanceof Map) {
			JSONArray result = new JSONArray();
			List<Map<String, Object>> list = (List<Map<String, Object>>) arg;
			for (Map<String, Object> obj : list) {
				result.put(createJsonObject(obj));
			}
			return result;
		}
		if (arg.get(0) instanceof List) {
			JSONArray result = new JSONArray();
			List<?> list = (List<?>) arg;
			for (Object obj : list) {
				result.put(createJSONArray((List<?>) obj));
			}
			return result;
		}
		// Lists of plain values are wrapped directly by the org.json constructor.
		return new JSONArray(arg);
	}

	/**
	 * A value put rejects, such as a non-finite double, is printed and its key left unset, so the
	 * rest of the conversion continues.
	 */
	private static void putValue(JSONObject json, String key, Object value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static String getString(JSONObject json, String key) throws JSONException {
		return (json.has(key) && !json.isNull(key)) ? json.getString(key) : null;
	}

	public static Long getLong(JSONObject json, String key) throws JSONException {
		return (json.has(key) && !json.isNull(key)) ? json.getLong(key) : null;
	}

	/**
	 * Unlike the other getters, an empty object {} also yields null, so callers cannot tell an
	 * empty object from an absent one.
	 */
	public static JSONObject getJSONObject(JSONObject root, String key) throws JSONException {
		if (root.has(key) && !root.isNull(key)) {
			JSONObject object = root.getJSONObject(key);
			if (object.length() > 0) {
				return object;
			}
		}
		return null;
	}

	public static Integer getInt(JSONObject json, String key) throws JSONException {
		return (json.has(key) && !json.isNull(key)) ? json.getInt(key) : null;
	}

	public static JSONArray getJSONArray(JSONObject json, String key) throws JSONException {
		return (json.has(key) && !json.isNull(key)) ? json.getJSONArray(key) : null;
	}

	public static Boolean getBoolean(JSONObject json, String key) throws JSONException {
		return (json.has(key) && !json.isNull(key)) ? json.getBoolean(key) : null;
	}

}
