/*
 * Stand-in for com.google.ads.interactivemedia.v3.api.AdsRequest of the Google IMA SDK v3: the ad
 * tag URL and the display container of one ad request.
 */
package com.google.ads.interactivemedia.v3.api;

public final class AdsRequest {

	private String mAdTagUrl;
	private AdDisplayContainer mContainer;

	AdsRequest() {
	}

	public void setAdTagUrl(String adTagUrl) {
		mAdTagUrl = adTagUrl;
	}

	public void setAdDisplayContainer(AdDisplayContainer container) {
		mContainer = container;
	}
}
