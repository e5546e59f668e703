package com.dortelix.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

import com.dortelix.sdk.playback.BMain;

/**
 * The SDK's bound service: discovery, the renderers' control point, the streaming proxy and the
 * playback state live here. Clients talk to it through the Messenger it returns, handled by BMain.
 */
public class ZappoTVService extends Service {
	private BMain handler;
	private Messenger messenger;

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new BMain(this);
		messenger = new Messenger(handler);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	@Override
	public void onDestroy() {
		handler.stop();
		super.onDestroy();
	}
}
