/*
 * Stand-in for com.google.android.gms.cast.Cast of the Google Cast API (Play services), which no
 * package registry serves. It is not a Cast implementation: a GoogleApiClient built with Cast.API
 * connects only for a CastDevice (which only a test can make, see CastDevice), and the "device"
 * is a bit of memory on the phone that keeps a running receiver session and a volume. All
 * answers come later on the main thread.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public final class Cast {

	private static final double DEFAULT_VOLUME = 0.5;

	/** Options of every connected client. */
	private static final Map<GoogleApiClient, CastOptions> sClients = new WeakHashMap<GoogleApiClient, CastOptions>();
	/** Running receiver session per device id. */
	private static final Map<String, Session> sSessions = new HashMap<String, Session>();
	/** Volume per device id. */
	private static final Map<String, Double> sVolumes = new HashMap<String, Double>();

	public static final Api<CastOptions> API = new Api<CastOptions>("Cast.API") {
		@Override
		protected boolean connect(GoogleApiClient client, CastOptions options) {
			if (options == null || options.mDevice == null) {
				return false;
			}
			sClients.put(client, options);
			return true;
		}
	};

	private Cast() {
	}

	/** For tests: the volume of the device with this id, as the app last set it. */
	public static double getDeviceVolume(String deviceId) {
		Double volume = sVolumes.get(deviceId);
		return volume != null ? volume : DEFAULT_VOLUME;
	}

	/**
	 * Events of a connected device; the stand-in reports volume changes.
	 */
	public static class Listener {

		public void onApplicationStatusChanged() {
		}

		public void onVolumeChanged() {
		}

		public void onApplicationDisconnected(int statusCode) {
		}
	}

	public static interface MessageReceivedCallback {

		void onMessageReceived(CastDevice castDevice, String namespace, String message);
	}

	public static interface ApplicationConnectionResult extends Result {

		String getSessionId();
	}

	public static final class CastOptions {

		final CastDevice mDevice;
		final Listener mListener;

		private CastOptions(CastDevice device, Listener listener) {
			mDevice = device;
			mListener = listener;
		}

		public static Builder builder(CastDevice castDevice, Listener castListener) {
			return new Builder(castDevice, castListener);
		}

		public static final class Builder {

			private final CastDevice mDevice;
			private final Listener mListener;

			private Builder(CastDevice device, Listener listener) {
				mDevice = device;
				mListener = listener;
			}

			public CastOptions build() {
				return new CastOptions(mDevice, mListener);
			}
		}
	}

	/**
	 * The calls on a connected client.
	 */
	public static final class CastApi {

		private CastApi() {
		}

		/** The stand-in receiver reports no status text. */
		public static String getApplicationStatus(GoogleApiClient client) {
			return null;
		}

		/** Volume of the device, 0.0 to 1.0; 0.0 while the client is not connected. */
		public static double getVolume(GoogleApiClient client) {
			CastOptions options = optionsFor(client);
			if (options == null) {
				return 0.0;
			}
			Double volume = sVolumes.get(options.mDevice.getDeviceId());
			return volume != null ? volume : DEFAULT_VOLUME;
		}

		public static void setVolume(GoogleApiClient client, double volume) throws IOException {
			final CastOptions options = optionsFor(client);
			if (options == null) {
				throw new IllegalStateException("GoogleApiClient is not connected to a device");
			}
			if (volume < 0.0 || volume > 1.0 || Double.isNaN(volume)) {
				throw new IllegalArgumentException("Volume out of range: " + volume);
			}
			sVolumes.put(options.mDevice.getDeviceId(), volume);
			if (options.mListener != null) {
				ReadyResult.post(new Runnable() {
					@Override
					public void run() {
						options.mListener.onVolumeChanged();
					}
				});
			}
		}

		public static PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client,
				String applicationId, boolean relaunchIfRunning) {
			CastOptions options = optionsFor(client);
			if (options == null) {
				return connectionResult(ReadyResult.FAILED, null);
			}
			String deviceId = options.mDevice.getDeviceId();
			Session session = sSessions.get(deviceId);
			if (session == null || relaunchIfRunning || !session.mApplicationId.equals(applicationId)) {
				session = new Session(applicationId, UUID.randomUUID().toString());
				sSessions.put(deviceId, session);
			}
			return connectionResult(0, session.mSessionId);
		}

		public static PendingResult<ApplicationConnectionResult> joinApplication(GoogleApiClient client,
				String applicationId, String sessionId) {
			CastOptions options = optionsFor(client);
			Session session = options != null ? sSessions.get(options.mDevice.getDeviceId()) : null;
			if (session == null || !session.mApplicationId.equals(applicationId)
					|| (sessionId != null && !session.mSessionId.equals(sessionId))) {
				return connectionResult(ReadyResult.FAILED, null);
			}
			return connectionResult(0, session.mSessionId);
		}

		public static PendingResult<Status> stopApplication(GoogleApiClient client) {
			CastOptions options = optionsFor(client);
			if (options == null) {
				return new ReadyResult<Status>(new Status(ReadyResult.FAILED));
			}
			sSessions.remove(options.mDevice.getDeviceId());
			return new ReadyResult<Status>(new Status(0));
		}

		/** Accepted while a receiver application runs; the stand-in receiver never sends a message. */
		public static void setMessageReceivedCallbacks(GoogleApiClient client, String namespace,
				MessageReceivedCallback callbacks) throws IOException {
			if (sessionFor(client) == null) {
				throw new IllegalStateException("No receiver application is running");
			}
		}
	}

	private static final class Session {

		final String mApplicationId;
		final String mSessionId;

		Session(String applicationId, String sessionId) {
			mApplicationId = applicationId;
			mSessionId = sessionId;
		}
	}

	private static PendingResult<ApplicationConnectionResult> connectionResult(int statusCode, final String sessionId) {
		final Status status = new Status(statusCode);
		return new ReadyResult<ApplicationConnectionResult>(new ApplicationConnectionResult() {
			@Override
			public Status getStatus() {
				return status;
			}

			@Override
			public String getSessionId() {
				return sessionId;
			}
		});
	}

	/** The options of a connected client, or null. */
	static CastOptions optionsFor(GoogleApiClient client) {
		if (client == null || !client.isConnected()) {
			return null;
		}
		return sClients.get(client);
	}

	/** The device id of a connected client, or null. */
	static String deviceIdFor(GoogleApiClient client) {
		CastOptions options = optionsFor(client);
		return options != null ? options.mDevice.getDeviceId() : null;
	}

	/** The receiver session running on the client's device, or null. */
	static String sessionFor(GoogleApiClient client) {
		String deviceId = deviceIdFor(client);
		Session session = deviceId != null ? sSessions.get(deviceId) : null;
		return session != null ? session.mSessionId : null;
	}
}
