package com.dortelix.sdk;

import android.util.Log;

/**
 * How a renderer gets registered: by a Google Play purchase, or for free. An app may supply its
 * own method by subclassing; decide() is asked once a registration session is open, and onFinish()
 * hears the verdict.
 */
public abstract class RendererRegistrationMethod {

	/** What the registration does once its session with the server is open. */
	public enum Decision {
		USE_GOOGLE_PLAY, ALLOW, DENY
	}

	/** How a registration ended. */
	public enum RegVerification {
		IMPOSSIBLE, CANCELED, FAILED, SUCCESS
	}

	/** The renderer is bought through Google Play in-app billing. */
	public static final RendererRegistrationMethod GOOGLE_PLAY = new RendererRegistrationMethod() {
		@Override
		public Decision decide() {
			return Decision.USE_GOOGLE_PLAY;
		}
	};

	/** The renderer is registered without a purchase; the server still verifies it. */
	public static final RendererRegistrationMethod FREE = new RendererRegistrationMethod() {
		@Override
		public Decision decide() {
			return Decision.ALLOW;
		}
	};

	public abstract Decision decide();

	public void onFinish(RegVerification verdict) {
		Log.i("RendererRegistrationMethod", "Registration finished: " + verdict);
	}
}
