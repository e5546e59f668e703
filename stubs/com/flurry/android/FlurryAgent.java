/*
 * Stand-in for the Flurry Analytics agent (com.flurry.android.FlurryAgent), which no package
 * registry serves. It records nothing and sends nothing: every call returns at once.
 * Only the members that the app calls are here.
 */
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void logEvent(String eventId) {
	}

	public static void logEvent(String eventId, boolean timed) {
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
	}

	public static void endTimedEvent(String eventId) {
	}
}
