/*
 * Stand-in for com.google.android.gms.common.ConnectionResult of Google Play services: the
 * outcome of a Play services check or of GoogleApiClient.connect.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

	public static final int SUCCESS = 0;
	/** The service behind the client could not be reached (for Cast: no such device). */
	public static final int NETWORK_ERROR = 7;

	private final int mStatusCode;

	public ConnectionResult(int statusCode) {
		mStatusCode = statusCode;
	}

	public int getErrorCode() {
		return mStatusCode;
	}
}
