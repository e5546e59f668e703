/*
 * Abstract, closeable client that registers named ServiceListener handlers and looks up Billing
 * data by type and name; ClientBackend exposes settings, status, devices and change events.
 */
package com.dortelix.sdk.playback;

import java.beans.PropertyChangeSupport;
import java.io.Closeable;
import java.io.IOException;
import java.util.Collection;

public abstract class ServiceClient
    implements
        Closeable
{
    public interface ClientBackend
        <T>
    {
        BackendSettings getSettings();

        BackendStatus
                getStatus();

        Collection<Device> getDevices()

        throws Exception;

        PropertyChangeSupport
                getChangeSupport();
    }

    public abstract void registerHandler(
        String name, ServiceListener handler);

    public abstract Billing lookupServiceInfo(String type, String name);

    /**
     * Builds a new ServiceClientImpl on each call.
     */
    public static ServiceClient create() throws IOException
    {
        return new ServiceClientImpl();
    }
}
