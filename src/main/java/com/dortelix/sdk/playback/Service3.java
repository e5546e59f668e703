package com.dortelix.sdk.playback;

/**
 * The service an action call is sent to (AVTransport, RenderingControl), as found by
 * DeviceInfo.findService.
 */
public class Service3 extends Service {

    Service3(org.jupnp.model.meta.Service service) {
        super(service);
    }
}
