package com.drataza.lvmediaplayer;

import android.util.Log;

import com.drataza.NativeLibrary;

/**
 * Thin wrapper around native calls. The library is loaded once, when the class is initialised, and
 * the native methods rely on that load.
 */
public class LVMemoryManager {

	/** Native library loaded */
	private static boolean loaded = false;

	static {
		loaded = NativeLibrary.loadLibrary();
	}
	/**
	 * Constructor
	 *
	 */
	public LVMemoryManager() {
		Log.d("LVMemoryManager", "LVMemoryManager");
	}
	/**
	 * Start the memory tracing
	 *
	 * @param modulename The module name
	 *
	 */
	public void start(String modulename)
	{
		Log.d("LVMemoryManager", "LVMemoryManager start");
	    native_start(modulename);
		Log.d("LVMemoryManager", "LVMemoryManager start");
	}
	/**
	 * Dump the memory traces
	 *
	 */
	public void dump() {
		Log.d("LVMemoryManager", "dump start");
		native_dump();
		Log.d("LVMemoryManager", "dump end");
	}
	/**
	 * Cleanup after the memory tracing
	 *
	 */
	public void cleanup() {
		Log.d("LVMemoryManager", "cleanup start");
		native_cleanup();
		Log.d("LVMemoryManager", "cleanup end");
	}

	/**
	 * Get current allocation
	 *
	 */
	public int getCurrentAlloc() {
		Log.d("LVMemoryManager", "getCurrentAlloc start");
		// Returns the native value as is; there is no end log.
		return native_getCurrentAlloc();
	}

	/*
	 * Native methods
	 */
	private static final native void	native_start(String modulename);
	private static final native void	native_cleanup();
	private static final native void	native_dump();
	private static final native int	    native_getCurrentAlloc();
}
