/*
 * Stand-in for com.facebook.android.Util of the legacy Facebook Android SDK: only parseJson,
 * which parses a Graph response with org.json and turns an {"error": ...} response into a
 * FacebookError.
 */
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

	private Util() {
	}

	/**
	 * Parses a Graph response. "true" becomes {"value": true}; "false" and any response with an
	 * "error" member throw FacebookError; text that is not JSON throws JSONException.
	 */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		if (response == null) {
			throw new JSONException("null response");
		}
		String text = response.trim();
		if (text.equals("false")) {
			throw new FacebookError("request failed");
		}
		if (text.equals("true")) {
			text = "{\"value\" : true}";
		}
		JSONObject json = new JSONObject(text);
		if (json.has("error")) {
			Object error = json.get("error");
			if (error instanceof JSONObject) {
				JSONObject e = (JSONObject) error;
				throw new FacebookError(e.optString("message", "unknown error"));
			}
			throw new FacebookError(String.valueOf(error));
		}
		return json;
	}
}
