package com.dortelix.sdk;

import android.app.Activity;

import com.dortelix.sdk.playback.ZappoTVController2;

import java.security.InvalidKeyException;

/**
 * This is the facade class for the SDK. It must be initialized with an app key before use.
 */
public class ZappoTVController {

	/**
	 * Only records whether the library was initialized; the object itself holds no state.
	 */
	private static ZappoTVController instance = null;
	
	/**
	 * Initializes the library with the given key and secret, using Google Play registration.
	 * @param parent your current Activity.
	 * @param key your app's key.
	 * @param secret your app's secret.
	 * @throws InvalidKeyException 
	 */
	public static void initialize(Activity parent, String key, String secret) throws InvalidKeyException {
		initialize(parent, key, secret, RendererRegistrationMethod.GOOGLE_PLAY);
	}

	/**
	 * Initializes the library with the given app key, using free registration.
	 * @param parent your current Activity.
	 * @param key your app's key.
	 * @throws InvalidKeyException 
	 */
	public static void initialize(Activity parent, String key) throws InvalidKeyException {
		initialize(parent, key, null, RendererRegistrationMethod.FREE);
	}

	/**
	 * Initializes the library with the given registration method. Later calls have no effect
	 * until {@link #close()} is called.
	 * @param parent
	 * @param key
	 * @param secret
	 * @param regMethod the method to register the user.
	 * @throws InvalidKeyException
	 */
	public static void initialize(Activity parent, String key, String secret, RendererRegistrationMethod regMethod) throws InvalidKeyException {
		// While an instance exists, later calls are ignored, even with a different key or method.
		if (instance == null) {
			instance = new ZappoTVController(parent, key, secret, regMethod);
			// This check runs after construction, so with a null regMethod the instance is already
			// set and stays set until close().
			if (regMethod == null) {
				throw new NullPointerException("regMethod is null");
			}
		}
	}

	/**
	 * Shuts down the library's resources and forgets the current instance.
	 */
	public static void close() {
		// Shut down first, then clear, so the next initialize builds a fresh setup.
		ZappoTVController2.shutdown();
		instance = null;
	}

	/**
	 * Does not initialize the library; only initialize() does.
	 */
	public ZappoTVController() {

	}

	private ZappoTVController(Activity parent, String key, String secret, RendererRegistrationMethod regMethod) throws InvalidKeyException {
		new ZappoTVController2(parent, key, secret, regMethod);
	}
}
