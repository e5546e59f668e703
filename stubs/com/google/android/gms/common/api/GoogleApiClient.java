/*
 * Stand-in for com.google.android.gms.common.api.GoogleApiClient of Google Play services, which
 * no package registry serves. connect() ends later on the main thread: onConnected when every
 * added Api can be reached (for Cast: a device that a test added), otherwise onConnectionFailed.
 * Nothing leaves the phone.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GoogleApiClient {

	public static interface ConnectionCallbacks {

		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public static interface OnConnectionFailedListener {

		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {

		private final Map<Api<?>, Object> mApis = new LinkedHashMap<Api<?>, Object>();
		private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();
		private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<OnConnectionFailedListener>();

		/**
		 * The context is ignored in this stub, unlike Play services, whose client uses it to reach
		 * the Play services app on the phone.
		 */
		public Builder(Context context) {
		}

		public <O> Builder addApi(Api<O> api, O options) {
			mApis.put(api, options);
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			mCallbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			mFailedListeners.add(listener);
			return this;
		}

		/**
		 * An empty API list is accepted here and later reports onConnected, unlike Play services,
		 * whose build() throws IllegalArgumentException when no API was added.
		 */
		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}

	private final Map<Api<?>, Object> mApis;
	private final List<ConnectionCallbacks> mCallbacks;
	private final List<OnConnectionFailedListener> mFailedListeners;
	private boolean mConnecting = false;
	private boolean mConnected = false;

	private GoogleApiClient(Builder builder) {
		mApis = new LinkedHashMap<Api<?>, Object>(builder.mApis);
		mCallbacks = new ArrayList<ConnectionCallbacks>(builder.mCallbacks);
		mFailedListeners = new ArrayList<OnConnectionFailedListener>(builder.mFailedListeners);
	}

	public void connect() {
		if (mConnected || mConnecting) {
			return;
		}
		mConnecting = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!mConnecting) {
					// disconnect() came first
					return;
				}
				mConnecting = false;
				boolean reachable = true;
				for (Map.Entry<Api<?>, Object> entry : mApis.entrySet()) {
					if (!connectApi(entry.getKey(), entry.getValue())) {
						reachable = false;
						break;
					}
				}
				if (reachable) {
					mConnected = true;
					for (ConnectionCallbacks callbacks : new ArrayList<ConnectionCallbacks>(mCallbacks)) {
						callbacks.onConnected(null);
					}
				} else {
					ConnectionResult result = new ConnectionResult(ConnectionResult.NETWORK_ERROR);
					for (OnConnectionFailedListener listener : new ArrayList<OnConnectionFailedListener>(mFailedListeners)) {
						listener.onConnectionFailed(result);
					}
				}
			}
		});
	}

	public void disconnect() {
		mConnecting = false;
		mConnected = false;
	}

	public boolean isConnected() {
		return mConnected;
	}

	public boolean isConnecting() {
		return mConnecting;
	}

	@SuppressWarnings("unchecked")
	private <O> boolean connectApi(Api<O> api, Object options) {
		return api.connect(this, (O) options);
	}
}
