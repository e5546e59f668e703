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
	 * Local clients bind to this and get the service instance itself.
	 */
	private WebServerServiceBinder mBinder = new WebServerServiceBinder (); 
	private HTTPServer mServer = null;
	/**
	 * Created during service construction, so it is bound to that thread's looper and passed to
	 * the server.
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

	/**
	 * Can be called repeatedly; mServer ends up null, so the next start command builds a new
	 * server.
	 */
	public void stopServer() {
		Log.d (TAG, "------- Stopping Server -----");
		if (mServer != null) {
			mServer.stop();
		}
		mServer = null;
	}

	
	@Override
	public IBinder onBind (Intent intent) {
		return (mBinder);
	}

	/**
	 * Every start command launches a task, but a server is only created when none exists.
	 * START_STICKY asks the system to restart the service after it is killed.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d (TAG, "--- onStartCommand ----");
		try {
			new WebServerStartTask().execute();
		} catch (Exception e) {
			Log.d (TAG, "-------------- Exception in Starting Server: ");
			e.printStackTrace();
		}
		return Service.START_STICKY;
	}
	
	public void onStart (Intent intent, int startid) {
		Log.d (TAG, "--- onStart ----");
 	}

	private class WebServerStartTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground (Void... params) {
			try {
				if (mServer == null) {
					// Fixed port 8082. If the constructor throws IOException, mServer stays null,
					// so a later start command tries again.
					mServer = new HTTPServer (getApplicationContext(), mServerHandler, 8082, null);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	
}
