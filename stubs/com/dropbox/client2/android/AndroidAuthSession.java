/*
 * Replacement for com.dropbox.client2.android.AndroidAuthSession of the Dropbox Android SDK v1.
 * The Dropbox OAuth1 service was switched off, so linking completes on the phone without a remote
 * sign-in: startAuthentication marks the session as authenticated and opens the sign-in screen,
 * which closes at once (AuthActivity); authenticationSuccessful() is
 * true from then until finishAuthentication(), which links the session with a new token pair.
 * A session built with a stored token pair is linked from the start; unlink() drops the pair.
 */
package com.dropbox.client2.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.security.SecureRandom;

public class AndroidAuthSession implements Session {

	private static final SecureRandom RANDOM = new SecureRandom();

	private AccessTokenPair accessTokenPair;
	private boolean authenticated;

	public AndroidAuthSession(AppKeyPair appKeyPair, Session.AccessType type) {
		this(appKeyPair, type, null);
	}

	public AndroidAuthSession(AppKeyPair appKeyPair, Session.AccessType type, AccessTokenPair accessTokenPair) {
		this.accessTokenPair = accessTokenPair;
	}

	@Override
	public synchronized boolean isLinked() {
		return accessTokenPair != null;
	}

	public synchronized void unlink() {
		accessTokenPair = null;
		authenticated = false;
	}

	/**
	 * No remote sign-in: the session counts as authenticated at once, and the sign-in screen
	 * (AuthActivity) opens and closes, so that the app comes back to the front as after a sign-in.
	 */
	public synchronized void startAuthentication(Context context) {
		authenticated = true;
		Intent intent = new Intent(context, AuthActivity.class);
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public synchronized boolean authenticationSuccessful() {
		return authenticated;
	}

	public synchronized void finishAuthentication() throws IllegalStateException {
		if (!authenticated)
			throw new IllegalStateException("Authentication was not started or has already finished");
		authenticated = false;
		accessTokenPair = new AccessTokenPair(randomToken(), randomToken());
	}

	public synchronized AccessTokenPair getAccessTokenPair() {
		return accessTokenPair;
	}

	private static String randomToken() {
		byte[] bytes = new byte[8];
		RANDOM.nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}
}
