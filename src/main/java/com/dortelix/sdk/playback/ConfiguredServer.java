package com.dortelix.sdk.playback;

import org.jupnp.UpnpServiceImpl;
import org.jupnp.transport.RouterImpl;

/**
 * UPnP stack on jUPnP's UpnpServiceImpl, started by the constructor: the registry gets the given
 * listeners before the network transports start, then the router is made by createRouter (which
 * a subclass may replace, and which runs inside this constructor) and enabled, and a first
 * search goes out.
 */
public class ConfiguredServer implements Server2 {
    protected final WifiServerConfiguration configuration;
    private final UpnpServiceImpl upnpService;
    private final Registry registry;
    private final Server2.ControlPoint controlPoint;

    /**
     * @throws RuntimeException when the router can't be enabled (no usable network interface)
     */
    public ConfiguredServer(WifiServerConfiguration configuration, final ServerListener... registryListeners) {
        this.configuration = configuration;
        upnpService = new UpnpServiceImpl(configuration) {
            @Override
            protected org.jupnp.registry.Registry createRegistry(
                    org.jupnp.protocol.ProtocolFactory protocolFactory) {
                org.jupnp.registry.Registry created = super.createRegistry(protocolFactory);
                for (ServerListener listener : registryListeners) {
                    created.addListener(listener);
                }
                return created;
            }

            @Override
            protected org.jupnp.transport.Router createRouter(org.jupnp.protocol.ProtocolFactory protocolFactory,
                    org.jupnp.registry.Registry created) {
                return ConfiguredServer.this.createRouter(new ProtocolFactory(protocolFactory)).router;
            }
        };
        upnpService.startup();
        registry = new Registry(upnpService.getRegistry());
        controlPoint = new Server2.ControlPoint(upnpService.getControlPoint());
    }

    /**
     * jUPnP's own router, enabled on every usable network interface.
     */
    protected Router createRouter(ProtocolFactory protocolFactory) {
        return new Router(new RouterImpl(configuration, protocolFactory.factory));
    }

    @Override
    public Registry getRegistry() {
        return registry;
    }

    @Override
    public Server2.ControlPoint getControlPoint() {
        return controlPoint;
    }

    @Override
    public void shutdown() {
        upnpService.shutdown();
    }
}
