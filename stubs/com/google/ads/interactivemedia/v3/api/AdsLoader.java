/*
 * Stand-in for com.google.ads.interactivemedia.v3.api.AdsLoader of the Google IMA SDK v3, which
 * no package registry serves. An ad request ends at once with "no ad": each AdErrorListener gets
 * an AdErrorEvent later on the main thread (as the real loader reports an empty ad response), and
 * no AdsManager is ever loaded, so the app goes on to its content by its own error path.
 */
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class AdsLoader {

	public static interface AdsLoadedListener {

		void onAdsManagerLoaded(AdsManagerLoadedEvent event);
	}

	private final List<AdErrorEvent.AdErrorListener> mErrorListeners = new ArrayList<AdErrorEvent.AdErrorListener>();
	private final List<AdsLoadedListener> mLoadedListeners = new ArrayList<AdsLoadedListener>();

	AdsLoader() {
	}

	public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
		mErrorListeners.add(listener);
	}

	public void addAdsLoadedListener(AdsLoadedListener listener) {
		mLoadedListeners.add(listener);
	}

	public void removeAdErrorListener(AdErrorEvent.AdErrorListener listener) {
		mErrorListeners.remove(listener);
	}

	public void removeAdsLoadedListener(AdsLoadedListener listener) {
		mLoadedListeners.remove(listener);
	}

	public void requestAds(AdsRequest request) {
		final AdErrorEvent event = new AdErrorEvent(new AdError("No ads available: the ad service is not available"));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (AdErrorEvent.AdErrorListener listener : new ArrayList<AdErrorEvent.AdErrorListener>(mErrorListeners)) {
					listener.onAdError(event);
				}
			}
		});
	}

	/** No ad was loaded, so there is no post-roll to play. */
	public void contentComplete() {
	}
}
