/*
 * Stand-in for com.google.ads.interactivemedia.v3.api.AdErrorEvent of the Google IMA SDK v3: the
 * event an AdErrorListener gets (from the stand-in: for every ad request).
 */
package com.google.ads.interactivemedia.v3.api;

public final class AdErrorEvent {

	public static interface AdErrorListener {

		void onAdError(AdErrorEvent event);
	}

	private final AdError mError;

	AdErrorEvent(AdError error) {
		mError = error;
	}

	public AdError getError() {
		return mError;
	}
}
