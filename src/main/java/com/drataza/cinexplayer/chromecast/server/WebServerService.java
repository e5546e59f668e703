/*
 * Android service that runs an HTTPServer on port 8082 and gives bound clients the service
 * instance through a binder. Each start command launches an AsyncTask that builds the server off
 * the calling thread, while stopServer and onDestroy stop it. A stop counter is read when a start
 * is requested and compared again before the new server is stored, so a start that raced a stop
 * discards its server instead of keeping it. mServer and mStopCount are touched only under the
 * lock on the service instance.
 */
package com.drataza.cinexplayer.chromecast.server;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.drataza.cinexplayer.server.HTTPServer;

import java.io.IOException;

public class WebServerService extends Service {
	private final static String TAG = WebServerService.class.getName();
	/**
	 * The same binder is returned for every bind, letting clients call stopServer directly.
	 */
	private WebServerServiceBinder mBinder = new WebServerServiceBinder (); 
	private HTTPServer mServer = null;
	/**
	 * Counts stop requests, so a server created by a task started before a stop is not kept.
	 * Guarded by this service instance, like mServer.
	 */
	private int mStopCount = 0;
	/**
	 * Bound to the looper of the thread that creates the service, and handed to every server this
	 * service builds.
	 */
	private Handler mServerHandler = new Handler();
	
	public class WebServerServiceBinder extends Binder {
		public WebServerService getServerInstance() {
			return WebServerService.this;
		}
	}
	
	@Override
	public void onCreate() {
		Log.i (TAG, "-------- onCreate WebServerService -----");
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		Log.i (TAG, "--------- Destroying httpService");
		stopServer();
		mServer = null;
		super.onDestroy();
	}

	public void stopServer() {
		Log.d (TAG, "------- Stopping Server -----");
		HTTPServer server;
		// The server is swapped out and the counter bumped under the lock, then stopped outside
		// it, so a slow stop does not hold the lock that start tasks wait on.
		synchronized (this) {
			server = mServer;
			mServer = null;
			mStopCount++;
		}
		if (server != null) {
			server.stop();
		}
	}

	
	@Override
	public IBinder onBind (Intent intent) {
		return (mBinder);
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d (TAG, "--- onStartCommand ----");
		try {
			// Snapshot taken before the task starts; for example, with 2 captured, a stop raises
			// the count to 3 and the task later sees 3 != 2 and stops its own server.
			int stopCount;
			synchronized (this) {
				stopCount = mStopCount;
			}
			new WebServerStartTask(stopCount).execute();
		} catch (Exception e) {
			Log.d (TAG, "-------------- Exception in Starting Server: ");
			e.printStackTrace();
		}
		// START_STICKY asks the system to restart the service after killing it, which calls
		// onStartCommand again.
		return Service.START_STICKY;
	}
	
	public void onStart (Intent intent, int startid) {
		Log.d (TAG, "--- onStart ----");
 	}

	private class WebServerStartTask extends AsyncTask<Void, Void, Void> {
		private final int mStartStopCount;

		WebServerStartTask(int stopCount) {
			mStartStopCount = stopCount;
		}

		@Override
		protected Void doInBackground (Void... params) {
			try {
				HTTPServer current;
				synchronized (WebServerService.this) {
					current = mServer;
				}
				// Skips construction when a server already exists, though two tasks can both pass
				// this check.
				if (current == null) {
					HTTPServer server = new HTTPServer (getApplicationContext(), mServerHandler, 8082, null);
					synchronized (WebServerService.this) {
						// Rechecked under the lock because a stop or another task may have run
						// while the server was being built.
						if (mStartStopCount == mStopCount && mServer == null) {
							mServer = server;
							// Cleared so the discard step below leaves the stored server running.
							server = null;
						}
					}
					if (server != null) {
						server.stop();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	
}
