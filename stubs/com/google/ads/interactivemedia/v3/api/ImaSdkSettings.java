/*
 * Stand-in for com.google.ads.interactivemedia.v3.api.ImaSdkSettings of the Google IMA SDK v3:
 * SDK settings; the app sets none.
 */
package com.google.ads.interactivemedia.v3.api;

public final class ImaSdkSettings {

	ImaSdkSettings() {
	}
}
