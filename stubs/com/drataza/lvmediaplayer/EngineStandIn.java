package com.drataza.lvmediaplayer;

/**
 * Part of the stand-in for the LV engine's native library (stubs/native/lvmediaplayer.c); the real
 * engine has no such class. It reads back what the stand-in engine was last told by a player,
 * which a device would show on its screen.
 */
public final class EngineStandIn {

	private EngineStandIn() {
	}

	/**
	 * Display mode (0 fit, 2 crop), video experience mode (0 off, 1 HD, 2 side by side), video
	 * experience config (strength) and position (ms) of the last frame decoded.
	 */
	public static native int[] told();
}
