/*
 * Replacement for com.dropbox.client2.session.AccessTokenPair of the Dropbox Android SDK v1: the
 * token pair that the stand-in AndroidAuthSession hands out when linking and takes back from the
 * stored preferences.
 */
package com.dropbox.client2.session;

public class AccessTokenPair {

	public final String key;
	public final String secret;

	public AccessTokenPair(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}
