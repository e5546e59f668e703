/*
 * Stand-in for com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer of the Google IMA SDK
 * v3: the interface of the app's own ad player view, through which the SDK would play an ad and
 * be told about its playback (VideoAdPlayerCallback). The stand-in SDK plays no ad.
 */
package com.google.ads.interactivemedia.v3.api.player;

public interface VideoAdPlayer {

	public static interface VideoAdPlayerCallback {

		void onPlay();

		void onPause();

		void onResume();

		void onEnded();

		void onError();
	}

	void loadAd(String url);

	void playAd();

	void stopAd();

	void pauseAd();

	void resumeAd();

	void addCallback(VideoAdPlayerCallback callback);

	void removeCallback(VideoAdPlayerCallback callback);

	VideoProgressUpdate getAdProgress();
}
