/*
 * Stand-in for Cling 1.x's org.teleal.cling.android.AndroidUpnpServiceImpl (Cling is served by no
 * registry). A bound Android service that runs a jUPnP 3.0.4 UpnpServiceImpl as a control point
 * and holds a Wi-Fi multicast lock for SSDP while it runs. onBind returns a Binder that implements
 * AndroidUpnpService. Declare the subclass in the manifest and bind it with BIND_AUTO_CREATE.
 */
package org.teleal.cling.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.util.Log;

import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.UpnpServiceImpl;
import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.registry.Registry;

public class AndroidUpnpServiceImpl extends Service {

    private static final String TAG = "AndroidUpnpServiceImpl";

    protected UpnpService upnpService;
    protected Binder binder = new Binder();
    private WifiManager.MulticastLock multicastLock;

    @Override
    public void onCreate() {
        super.onCreate();
        acquireMulticastLock();
        upnpService = new UpnpServiceImpl(createConfiguration());
        try {
            upnpService.startup();
        } catch (RuntimeException e) {
            // For example no usable network: the service stays bound, with nothing found.
            Log.e(TAG, "Starting UPnP failed", e);
        }
    }

    /**
     * The jUPnP configuration of the service; a subclass may return its own.
     */
    protected UpnpServiceConfiguration createConfiguration() {
        return new AndroidUpnpServiceConfiguration((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        upnpService.shutdown();
        if (multicastLock != null && multicastLock.isHeld()) {
            multicastLock.release();
        }
        super.onDestroy();
    }

    private void acquireMulticastLock() {
        try {
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifi != null) {
                multicastLock = wifi.createMulticastLock(TAG);
                multicastLock.setReferenceCounted(false);
                multicastLock.acquire();
            }
        } catch (RuntimeException e) {
            // No CHANGE_WIFI_MULTICAST_STATE permission or no Wi-Fi: SSDP replies may be lost.
            Log.w(TAG, "No multicast lock", e);
            multicastLock = null;
        }
    }

    protected class Binder extends android.os.Binder implements AndroidUpnpService {

        private Registry registry;
        private ControlPoint controlPoint;

        public UpnpService get() {
            return upnpService;
        }

        public UpnpServiceConfiguration getConfiguration() {
            return upnpService.getConfiguration();
        }

        public synchronized Registry getRegistry() {
            if (registry == null) {
                registry = new Registry(upnpService.getRegistry());
            }
            return registry;
        }

        public synchronized ControlPoint getControlPoint() {
            if (controlPoint == null) {
                controlPoint = new ControlPoint(upnpService.getControlPoint());
            }
            return controlPoint;
        }
    }
}
