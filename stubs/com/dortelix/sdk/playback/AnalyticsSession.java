/*
 * Stand-in for the SDK's analytics session, which would report to an outside analytics service
 * (Localytics) that is not part of this project. It records nothing and sends nothing.
 */
package com.dortelix.sdk.playback;

import android.content.Context;

public final class AnalyticsSession {

	public AnalyticsSession(Context context, String appKey) {
	}

	public void open() {
	}

	public void upload() {
	}

	public void tagEvent(String event) {
	}
}
