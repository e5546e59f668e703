/*
 * Stand-in for com.google.ads.interactivemedia.v3.api.AdEvent of the Google IMA SDK v3: an ad
 * playback event of an AdsManager. The stand-in loads no ad, so it never sends one.
 */
package com.google.ads.interactivemedia.v3.api;

public interface AdEvent {

	public static enum AdEventType {
		LOADED, STARTED, PAUSED, RESUMED, COMPLETED,
		CONTENT_PAUSE_REQUESTED, CONTENT_RESUME_REQUESTED, ALL_ADS_COMPLETED
	}

	public static interface AdEventListener {

		void onAdEvent(AdEvent event);
	}

	AdEventType getType();
}
