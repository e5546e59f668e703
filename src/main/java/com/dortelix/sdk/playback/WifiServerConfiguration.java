package com.dortelix.sdk.playback;

import android.net.wifi.WifiManager;

import org.teleal.cling.android.AndroidUpnpServiceConfiguration;

/**
 * Configuration of the UPnP stack: jUPnP's default one as the app's Cling stand-in sets it up for
 * Android (HTTP through HttpURLConnection, no HTTP server, so no GENA events). jUPnP binds to every
 * usable network interface by itself, so the Wi-Fi manager is not needed.
 */
public class WifiServerConfiguration extends AndroidUpnpServiceConfiguration {

    public WifiServerConfiguration(WifiManager wifiManager) {
        super(wifiManager);
    }
}
