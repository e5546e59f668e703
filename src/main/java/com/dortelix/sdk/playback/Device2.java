package com.dortelix.sdk.playback;

/**
 * A renderer known to the control point: its UPnP device and the profile that configures how the
 * SDK talks to it. K is the type of the key it is filed under.
 */
public class Device2<K, D, P> {
	public final D info;
	public final P profile;

	public Device2(D info, P profile) {
		this.info = info;
		this.profile = profile;
	}

	@Override
	public String toString() {
		return "Device2{" + info + ", " + profile + "}";
	}
}
