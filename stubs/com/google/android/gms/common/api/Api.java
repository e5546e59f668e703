/*
 * Stand-in for com.google.android.gms.common.api.Api of Google Play services: names one service
 * that a GoogleApiClient connects to (e.g. Cast.API), with options of type O. The stand-in asks
 * the service whether it can be reached when the client connects.
 */
package com.google.android.gms.common.api;

public abstract class Api<O> {

	private final String mName;

	protected Api(String name) {
		mName = name;
	}

	/**
	 * Called by GoogleApiClient.connect on the main thread; true when the service can be reached
	 * with these options.
	 */
	protected abstract boolean connect(GoogleApiClient client, O options);

	@Override
	public String toString() {
		return mName;
	}
}
