/*
 * Stand-in for com.google.android.gms.common.GooglePlayServicesUtil of Google Play services,
 * which no package registry serves: it reports Play services as present on the phone, so the
 * app carries on. (Cast devices are still absent unless a test adds one; see MediaRouter.)
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/**
	 * A plain dialog naming the error code (never needed while the check above answers SUCCESS).
	 */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setTitle("Google Play services")
				.setMessage("Google Play services are not available (error " + errorCode + ").")
				.create();
	}
}
