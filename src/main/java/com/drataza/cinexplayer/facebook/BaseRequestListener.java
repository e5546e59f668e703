/*
 * Gives Graph request listeners a default for every failure callback: each one logs the exception
 * and its message under one tag and does nothing else, leaving onComplete to subclasses.
 */
package com.drataza.cinexplayer.facebook;

import android.util.Log;

import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * A Graph request listener that logs the failures; subclasses handle the answer in
 * onComplete.
 */
public abstract class BaseRequestListener implements RequestListener {

	private static final String TAG = "Facebook";

	/**
	 * The state argument is ignored by all four handlers; override one to react to a failure
	 * beyond logging.
	 */
	@Override
	public void onFacebookError(FacebookError e, Object state) {
		Log.e(TAG, "Facebook error: " + e.getMessage(), e);
	}

	@Override
	public void onFileNotFoundException(FileNotFoundException e, Object state) {
		Log.e(TAG, "Resource not found: " + e.getMessage(), e);
	}

	@Override
	public void onIOException(IOException e, Object state) {
		Log.e(TAG, "Network error: " + e.getMessage(), e);
	}

	@Override
	public void onMalformedURLException(MalformedURLException e, Object state) {
		Log.e(TAG, "Invalid URL: " + e.getMessage(), e);
	}
}
