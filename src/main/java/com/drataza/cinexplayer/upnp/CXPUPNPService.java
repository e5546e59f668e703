package com.drataza.cinexplayer.upnp;

import org.teleal.cling.android.AndroidUpnpServiceImpl;

/**
 * The app's UPnP control point service: the browser binds it to find the media servers of the
 * network and browse them. The UPnP stack and its binder come from AndroidUpnpServiceImpl with
 * its Android configuration. Declared in the manifest.
 */
public class CXPUPNPService extends AndroidUpnpServiceImpl {
}
