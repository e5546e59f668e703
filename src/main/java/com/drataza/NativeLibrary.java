package com.drataza;

import android.util.Log;

/**
 * Loads the native library of the LV video engine, which the lvmediaplayer classes call into.
 */
public final class NativeLibrary {

	private static final String TAG = "NativeLibrary";
	private static final String LIBRARY_NAME = "lvmediaplayer";
	private static Boolean loaded = null;

	private NativeLibrary() {
	}

	/**
	 * @return the library name, without the "lib" prefix and the ".so" suffix
	 */
	public static String getLibraryName() {
		return LIBRARY_NAME;
	}

	/**
	 * Loads the library once.
	 *
	 * @return true if the library is loaded
	 */
	public static synchronized boolean loadLibrary() {
		if (loaded == null) {
			try {
				System.loadLibrary(LIBRARY_NAME);
				loaded = true;
			} catch (UnsatisfiedLinkError e) {
				Log.e(TAG, "Cannot load lib" + LIBRARY_NAME + ".so", e);
				loaded = false;
			}
		}
		return loaded;
	}
}
