/*
 * Stand-in for com.facebook.android.DialogError of the legacy Facebook Android SDK: the error a
 * sign-in dialog reports to Facebook.DialogListener.onError. The stand-in sign-in never fails,
 * so nothing creates one; the type is here for the app's listeners.
 */
package com.facebook.android;

public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
