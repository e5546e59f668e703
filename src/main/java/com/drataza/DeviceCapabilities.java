package com.drataza;

/**
 * What the device's processor offers to the video engine.
 */
public final class DeviceCapabilities {

	private DeviceCapabilities() {
	}

	/**
	 * @return true if the device has more than one core, so that decoding may use several threads
	 */
	public static boolean isMultithreadSupported() {
		return Runtime.getRuntime().availableProcessors() > 1;
	}
}
