/*
 * Stand-in for com.google.android.gms.common.api.Status of Google Play services: a status code,
 * success when it is 0 or less.
 */
package com.google.android.gms.common.api;

public final class Status implements Result {

	private final int mStatusCode;

	public Status(int statusCode) {
		mStatusCode = statusCode;
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	public boolean isSuccess() {
		return mStatusCode <= 0;
	}

	@Override
	public Status getStatus() {
		return this;
	}

	@Override
	public String toString() {
		return "Status{statusCode=" + mStatusCode + "}";
	}
}
