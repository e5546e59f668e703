/*
 * Stand-in for the SDK's Google Play in-app billing client, which is an outside service that is
 * not part of this project. Billing is never available here: a registration that asks for a
 * purchase is told that in-app billing is not supported, so nothing is ever paid.
 */
package com.dortelix.sdk.playback;

import com.dortelix.sdk.ui.UIBackend;

public final class Send {
	private static RegistrationStatusHandler session = null;

	private Send() {
	}

	public static void setSession(RegistrationStatusHandler task) {
		session = task;
	}

	/** Called by RService once it runs: the billing service is reached, but sells nothing. */
	static void onServiceStarted() {
		RegistrationStatusHandler task = session;
		if (task != null) {
			task.setBillingReady();
		}
	}

	public static boolean isSupported() {
		return false;
	}

	public static void startPurchase(UIBackend backend, String productType, String deviceId) {
		RegistrationStatusHandler task = session;
		if (task != null) {
			task.setBillingNotSupported();
		}
	}

	public static void stop() {
	}
}
