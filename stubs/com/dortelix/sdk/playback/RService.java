/*
 * Stand-in for the SDK's billing service, which would bind Google Play's in-app billing service
 * (outside this project). It only tells the registration that billing was reached, then stops.
 */
package com.dortelix.sdk.playback;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public final class RService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Send.onServiceStarted();
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
