/*
 * Stand-in for com.google.ads.interactivemedia.v3.api.AdError of the Google IMA SDK v3: why an ad
 * request or ad failed.
 */
package com.google.ads.interactivemedia.v3.api;

public final class AdError extends Exception {

	private static final long serialVersionUID = 1L;

	AdError(String message) {
		super(message);
	}
}
