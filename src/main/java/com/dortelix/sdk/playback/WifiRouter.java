/*
 * Builds a jUPnP RouterImpl for the superclass and keeps a single receiver instance, so the caller
 * registers and later unregisters the same object.
 */
package com.dortelix.sdk.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import org.jupnp.transport.RouterException;
import org.jupnp.transport.RouterImpl;

/**
 * jUPnP's router, switched by connectivity changes: the receiver returned by getBroadcastReceiver
 * (registered by the caller for CONNECTIVITY_ACTION) enables the router while a network is
 * connected and disables it while none is.
 */
public class WifiRouter extends Router {
    private final ConnectivityManager connectivityManager;
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null manager counts as no network, so the router is disabled instead of the
            // broadcast failing with a NullPointerException.
            NetworkInfo network = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
            try {
                // Only a fully connected active network counts; one that is still connecting is
                // treated as down.
                if (network != null && network.isConnected()) {
                    router.enable();
                } else {
                    router.disable();
                }
            } catch (RouterException e) {
                // A failed switch is only logged, so the receiver never throws; the next broadcast
                // tries again.
                Log.w("WifiRouter", "Switching the UPnP router failed", e);
            }
        }
    };

    public WifiRouter(WifiServerConfiguration configuration, ProtocolFactory protocolFactory,
            WifiManager wifiManager, ConnectivityManager connectivityManager) {
        super(new RouterImpl(configuration, protocolFactory.factory));
        this.connectivityManager = connectivityManager;
    }

    public BroadcastReceiver getBroadcastReceiver() {
        return broadcastReceiver;
    }
}
