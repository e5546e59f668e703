/*
 * Stand-in for Cling 1.x's org.teleal.cling.android.AndroidUpnpService (Cling is served by no
 * registry). The binder of AndroidUpnpServiceImpl implements it. get() and getConfiguration()
 * give the running jUPnP 3.0.4 service and its configuration, not Cling types.
 */
package org.teleal.cling.android;

import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceConfiguration;
import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.registry.Registry;

public interface AndroidUpnpService {

    UpnpService get();

    UpnpServiceConfiguration getConfiguration();

    Registry getRegistry();

    ControlPoint getControlPoint();
}
