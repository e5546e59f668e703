/*
 * Stand-in for com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent of the Google IMA
 * SDK v3: hands over a loaded AdsManager. The stand-in loads no ad, so it never sends one.
 */
package com.google.ads.interactivemedia.v3.api;

public interface AdsManagerLoadedEvent {

	AdsManager getAdsManager();
}
