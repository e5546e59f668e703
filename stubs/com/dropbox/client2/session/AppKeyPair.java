/*
 * Replacement for com.dropbox.client2.session.AppKeyPair of the Dropbox Android SDK v1. The
 * stand-in session accepts any key, as it talks to no server.
 */
package com.dropbox.client2.session;

public class AppKeyPair {

	public final String key;
	public final String secret;

	public AppKeyPair(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}
