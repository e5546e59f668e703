/*
 * Stand-in for the legacy Facebook Android SDK class com.facebook.android.Facebook (sign-in
 * session), which no package registry serves in the form the app uses. Sign-in completes on the
 * phone: authorize() makes up an access token locally, the session becomes valid and the
 * listener's onComplete is called on the main thread. No Facebook server is contacted.
 * Only the members that the app (and its session helpers) call are here.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class Facebook {

	private final String mAppId;
	private String mAccessToken = null;
	/** Expiry time in ms since the epoch; 0 means the token does not expire. */
	private long mAccessExpires = 0;

	/**
	 * Callback of the sign-in dialog.
	 */
	public static interface DialogListener {

		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}

	public Facebook(String appId) {
		if (appId == null) {
			throw new IllegalArgumentException("You must specify your application ID when instantiating a Facebook object.");
		}
		mAppId = appId;
	}

	/**
	 * Signs in on the phone: a token is made up locally, the session becomes valid, and
	 * listener.onComplete gets "access_token" and "expires_in" (0 = no expiry) on the main thread.
	 */
	public void authorize(Activity activity, String[] permissions, final DialogListener listener) {
		mAccessToken = "local-" + UUID.randomUUID().toString();
		mAccessExpires = 0;
		final Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		values.putString("expires_in", "0");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onComplete(values);
				}
			}
		});
	}

	/**
	 * The sign-in above starts no activity, so there is no result to take over here.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public boolean isSessionValid() {
		return mAccessToken != null
				&& (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	/** Ends the session on the phone (used by AsyncFacebookRunner.logout). */
	void clearSession() {
		mAccessToken = null;
		mAccessExpires = 0;
	}
}
