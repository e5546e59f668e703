/*
 * Stand-in for the SDK's analytics session, which would report to an outside analytics service
 * (Localytics) that is not part of this project. It sends nothing: it keeps the events it is
 * tagged with, and each upload moves them to what would have been sent.
 */
package com.dortelix.sdk.playback;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class AnalyticsSession {
	private final List<String> tagged = new ArrayList<String>();
	private final List<String> uploaded = new ArrayList<String>();

	public AnalyticsSession(Context context, String appKey) {
	}

	public void open() {
	}

	public synchronized void upload() {
		uploaded.addAll(tagged);
		tagged.clear();
	}

	public synchronized void tagEvent(String event) {
		tagged.add(event);
	}

	/** The events uploaded so far, oldest first. */
	public synchronized List<String> uploaded() {
		return new ArrayList<String>(uploaded);
	}
}
