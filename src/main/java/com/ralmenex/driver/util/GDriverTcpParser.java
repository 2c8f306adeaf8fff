/*
 * Turns a notification's JSON text into a Bundle of strings, keyed by the "event" value the JSON
 * carries. Each known event copies its own fields. An unknown event yields a bundle holding only
 * "event". If parsing fails, the error is printed and the bundle is returned with whatever was
 * stored before the failure, which is empty when the text itself is not valid JSON.
 */
package com.ralmenex.driver.util;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class GDriverTcpParser {
	private GDriverTcpParser() {
	}

	public static Bundle parseTcpNotification(String notification) {
		JSONObject jObj;
		Bundle parsed = new Bundle();

		try {
			jObj = new JSONObject(notification);
			String event = jObj.optString("event");

			parsed.putString("event", event);
			switch (event) {
				case "new_order" : {

					// Fields read through getString fall back to the given default when the key is
					// missing or null. For example, {"lat_from":null} stores "0". Fields read with
					// plain optString become "" when missing.
					parsed.putString("time_plan", getString(jObj, "time_plan", "0"));
					parsed.putString("name", jObj.optString("name"));
					parsed.putString("phone", jObj.optString("phone"));
					parsed.putString("id", jObj.optString("id"));
					parsed.putString("from_", jObj.optString("from_"));
					parsed.putString("to_", jObj.optString("to_"));

					parsed.putString("lon_from", getString(jObj, "lon_from", "0"));
					parsed.putString("lat_from", getString(jObj, "lat_from", "0"));
					parsed.putString("lat_to", getString(jObj, "lat_to", "0"));
					parsed.putString("lon_to", getString(jObj, "lon_to", "0"));
					//clients avatar
					parsed.putString("p_image", getString(jObj, "p_image", ""));
					break;
				}
				case "upcoming_order" : {
					// The nested user and order objects are kept as their JSON text, "{}" when
					// absent.
					parsed.putString("user", getString(jObj, "user", "{}"));
					parsed.putString("order", getString(jObj, "order", "{}"));

					break;
				}
				case "rejected_order" : {
					// These use optString's own fallback, which covers a missing key but skips the
					// null check that getString adds.
					parsed.putString("time_plan", jObj.optString("time_plan", "0"));
					parsed.putString("time_reject", jObj.optString("time_reject", "0"));
					parsed.putString("name", jObj.optString("name"));
					parsed.putString("phone", jObj.optString("phone"));
					parsed.putString("id", jObj.optString("id"));
					parsed.putString("from_", jObj.optString("from_"));
					break;
				}
				case "custom_notification" : {
					// The whole original text is passed on for the caller to parse.
					parsed.putString("notification", notification);
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return parsed;
	}

	public static String getString(JSONObject jObj, String name, String defaultValue) {
		// isNull is true both for a missing key and for an explicit JSON null.
		return jObj.isNull(name) ? defaultValue : jObj.optString(name);
	}
}
