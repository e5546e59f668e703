/*
 * Stand-in for com.google.android.gms.cast.CastDevice of the Google Cast API (Play services),
 * which no package registry serves: a Chromecast as the app sees it, carried in a media route's
 * extras and read back with getFromBundle. No device is ever found on its own; a test makes one
 * and adds it as a route:
 *   Bundle extras = new Bundle();
 *   new CastDevice("tv-1", "Living room TV").putInBundle(extras);
 *   MediaRouter.addRoute("tv-1", "Living room TV", CastMediaControlIntent.categoryForCast(appId), extras);
 */
package com.google.android.gms.cast;

import android.os.Bundle;

public class CastDevice {

	private static final String EXTRA_DEVICE_ID = "com.google.android.gms.cast.EXTRA_CAST_DEVICE_ID";
	private static final String EXTRA_FRIENDLY_NAME = "com.google.android.gms.cast.EXTRA_CAST_DEVICE_NAME";

	private final String mDeviceId;
	private final String mFriendlyName;

	/** For tests: a device to put into a route's extras. */
	public CastDevice(String deviceId, String friendlyName) {
		mDeviceId = deviceId;
		mFriendlyName = friendlyName;
	}

	/** The device kept in a route's extras, or null when there is none. */
	public static CastDevice getFromBundle(Bundle extras) {
		if (extras == null || extras.getString(EXTRA_DEVICE_ID) == null) {
			return null;
		}
		return new CastDevice(extras.getString(EXTRA_DEVICE_ID), extras.getString(EXTRA_FRIENDLY_NAME));
	}

	public void putInBundle(Bundle bundle) {
		bundle.putString(EXTRA_DEVICE_ID, mDeviceId);
		bundle.putString(EXTRA_FRIENDLY_NAME, mFriendlyName);
	}

	public String getDeviceId() {
		return mDeviceId;
	}

	public String getFriendlyName() {
		return mFriendlyName;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof CastDevice && mDeviceId != null
				&& mDeviceId.equals(((CastDevice) other).mDeviceId);
	}

	@Override
	public int hashCode() {
		return mDeviceId != null ? mDeviceId.hashCode() : 0;
	}

	@Override
	public String toString() {
		return "\"" + mFriendlyName + "\" (" + mDeviceId + ")";
	}
}
