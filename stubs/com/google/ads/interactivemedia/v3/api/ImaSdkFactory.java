/*
 * Stand-in for com.google.ads.interactivemedia.v3.api.ImaSdkFactory of the Google IMA SDK v3
 * (interactive media ads), which no package registry serves in the form the app uses. It makes
 * the stand-in loader, request and display container; no ad server is ever asked and no ad is
 * ever shown (see AdsLoader.requestAds).
 */
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;

public final class ImaSdkFactory {

	private static ImaSdkFactory sInstance;

	private ImaSdkFactory() {
	}

	public static synchronized ImaSdkFactory getInstance() {
		if (sInstance == null) {
			sInstance = new ImaSdkFactory();
		}
		return sInstance;
	}

	public AdsLoader createAdsLoader(Context context, ImaSdkSettings settings) {
		return new AdsLoader();
	}

	public ImaSdkSettings createImaSdkSettings() {
		return new ImaSdkSettings();
	}

	public AdDisplayContainer createAdDisplayContainer() {
		return new AdDisplayContainer();
	}

	public AdsRequest createAdsRequest() {
		return new AdsRequest();
	}
}
