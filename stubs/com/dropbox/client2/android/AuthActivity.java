/*
 * Replacement for com.dropbox.client2.android.AuthActivity of the Dropbox Android SDK v1, the screen
 * in which the user signed in to Dropbox. The Dropbox sign-in service was switched off, so this
 * screen asks for nothing and closes at once: the app that opened it comes back to the front, where
 * AndroidAuthSession.finishAuthentication() links the session.
 */
package com.dropbox.client2.android;

import android.app.Activity;
import android.os.Bundle;

public class AuthActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
