/*
 * Stand-in for com.google.ads.interactivemedia.v3.api.AdsManager of the Google IMA SDK v3: plays
 * the loaded ads. The stand-in loads no ad, so none exists.
 */
package com.google.ads.interactivemedia.v3.api;

public interface AdsManager {

	void addAdErrorListener(AdErrorEvent.AdErrorListener listener);

	void addAdEventListener(AdEvent.AdEventListener listener);

	void init();

	void start();

	void destroy();
}
