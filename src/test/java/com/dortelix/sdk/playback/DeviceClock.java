package com.dortelix.sdk.playback;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The phone's clock for the app's and the SDK's threads: SystemClock.sleep on a worker thread waits in real
 * time, ignoring interrupts, as on a device; on the main thread it advances Robolectric's clock.
 */
@Implements(SystemClock.class)
public class DeviceClock extends ShadowPausedSystemClock {

	@Implementation
	protected static void sleep(long millis) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			ShadowPausedSystemClock.sleep(millis);
			return;
		}
		long end = System.currentTimeMillis() + millis;
		boolean interrupted = false;
		for (long left = millis; left > 0; left = end - System.currentTimeMillis()) {
			try {
				Thread.sleep(left);
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}
}
