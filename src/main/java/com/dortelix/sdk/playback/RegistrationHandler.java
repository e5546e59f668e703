package com.dortelix.sdk.playback;

/**
 * The registration path for renderers that the app's method allows without a purchase: the
 * server still verifies the registration, with the app's public key.
 */
final class RegistrationHandler {
	/** The app's public key (base64), given when the SDK was initialised. */
	private static String publicKey = null;

	private RegistrationHandler() {
	}

	static void log(final String key) {
		publicKey = key;
	}

	/** Asks the server to verify the task's registration, off the UI thread. */
	static void handle(final RendererRegistrar.RegistrationTask task) {
		new Thread("ZTV | registration") {
			@Override
			public void run() {
				task.register(publicKey, "", "");
			}
		}.start();
	}
}
