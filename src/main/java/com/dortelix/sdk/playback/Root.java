/*
 * Reacts to UPnP discovery events by registering media renderers with PlaybackController and
 * dropping them again when they leave. Added and updated events go through addDevice, while
 * removed, bye and notify events go through removeDevice. Both are static synchronized, so calls
 * from different listener threads are serialized on the class. For a complete MediaRenderer with
 * an AVTransport service, addDevice records the device's host and port in KnownDevicesDb. It then
 * obtains a profile from Scan.addDeviceSDK through createRenderer and stores the device under its
 * UDN.
 */
package com.dortelix.sdk.playback;

import java.net.URL;

public class Root extends UpnpListener {

    /** Logger class */
    private static Class<?> logClass = Root.class;

    @Override
    public final void onAdded(UpnpEvent info) {
        addDevice((DeviceInfo) info);
    }

    @Override
    public final void onRemoved(UpnpEvent info) {
        removeDevice((DeviceInfo) info);
    }

    /**
     * Updates reuse the add path. addDevice skips a UDN already present in PlaybackController's
     * devices, so a repeated event creates no second entry.
     */
    @Override
    public final void onUpdated(UpnpEvent info) {
        addDevice((DeviceInfo) info);
    }

    @Override
    public final void onBye(UpnpEvent info) {
        removeDevice((DeviceInfo) info);
    }

    /**
     * The notification is handed on as a DeviceInfo and removed the same way as a bye.
     */
    @Override
    public final void onNotify(final DeviceNotification arg) {
        removeDevice(arg);
    }

    /**
     * Incomplete descriptions are ignored here, and a later update event carrying complete data
     * comes through this method again.
     */
    public static synchronized void addDevice(DeviceInfo info) {
        if (info.isComplete() == true) {

            /** Get data from received DLNA device */
            String friendlyName = info.getDetails().getFriendlyName();
            String uuid = info.getIdentity().udn.value;
            String modelType = info.getType().getTypeName();

            /** We are only interested in Digital Media Renderer type */
           if (modelType.equals("MediaRenderer") && info.findService(new ServiceId("AVTransport")) != null) {
               String modelName = info.getDetails().getModelDetails().modelName;
               String manufacturer = null;
               if (info.getDetails().getManufacturerDetails() != null){
                   manufacturer = info.getDetails().getManufacturerDetails().manufacturer;
               }

               /** Resolve model name alias */
               String alias = DlnaUtils.resolveAlias(modelName);

               String udn = info.getIdentity().udn.value;

               /** Store the IP address and port of received device to list of known devices */
               try {
                   // Host and port come from the device descriptor URL, and the cast assumes a
                   // RemoteIdentity. Any failure in this block, including the database insert, is
                   // only logged as a warning, so discovery goes on.
                   String ip = ((RemoteIdentity) info.getIdentity()).descriptorUrl.getHost();
                   String port = Integer.toString(((RemoteIdentity) info.getIdentity()).descriptorUrl.getPort());
                   // URL.getPort yields -1 when the descriptor URL has no explicit port, and that
                   // is stored as "-1". Double quotes in the host are doubled before it is placed
                   // inside the quoted SQL literal.
                   if (ip != null && port != null)
                       KnownDevicesDb.execute("INSERT INTO knownDevices (ip, port) " +
                               "VALUES (\"" + ip.replace("\"", "\"\"") + "\", \"" + port + "\")");
                   Logger2.getLogger(logClass).info(friendlyName + " with IP: " + ip + " listening on port: " + port +
                           " added to the list of known devices");
               } catch (final Exception ex) {
                   Logger2.getLogger(logClass).warn("Adding renderer to list of known devices failed for: " + friendlyName);
               }

               Logger2.getLogger(logClass).info("Found renderer: " + modelName + ", alias: " +
                       alias + ", uuid: " + udn);

               /** Only add supported renderer to the list */
               if (!"".equals(alias) &&
                       PlaybackController.getDevices().get(uuid) == null) {
                   // Reached only when the alias is non-empty and the UDN is not yet known.
                   // createRenderer calls the online directory, so this blocks while the class
                   // lock is held.
                   Main profile = createRenderer(info);
                   // When no profile comes back, the device is not stored and may be tried again
                   // on a later added or updated event.
                   if (profile != null) {
                       Device2<String, DeviceInfo, Main> device = new Device2<>(info, profile);
                       Logger2.getLogger(logClass).info("Adding renderer: " + friendlyName);

                       /** Add renderer to the map with uuid as key */
                       PlaybackController.addDevice(uuid, device);
                   } else
                       Logger2.getLogger(logClass).error("Null Renderer for " + modelName);
               }
            }
            else if (modelType.equals("MediaServer")) {
                // For a MediaServer the ContentDirectory lookup result is discarded, so nothing is
                // registered for it here.
                info.findService(new ServiceId("ContentDirectory"));
            }
        }
    }

    /**
     * A UDN known as a renderer is removed from PlaybackController. A UDN found only among
     * discovered devices triggers PlaybackController.onUpdate instead, and nothing is removed by
     * this method.
     */
    private static synchronized void removeDevice(final DeviceInfo d) {
        final String name = d.getDetails().getFriendlyName();
        final String key = d.getIdentity().udn.value;

        if (PlaybackController.getDevices().get(key) != null) {
            PlaybackController.removeDevice(key);
            Logger2.getLogger(logClass).info("removing media renderer: " + name);
        } else if (PlaybackController.getDiscoveredDevices().get(key) != null) {
            PlaybackController.onUpdate();
            Logger2.getLogger(logClass).info("removing media server: " + name);
        }
    }

    /**
     * Gathers the device description for Scan.addDeviceSDK and returns the first element of its
     * reply pair. The device type namespace is sent as serialNumber. The variable modelDescription
     * ends up holding the manufacturer, and manufacturer holds the model description.
     */
    private static Main createRenderer(final DeviceInfo d) {
        final String model = d.getDetails().getModelDetails().modelName;
        final String version = d.getDetails().getModelDetails().modelNumber;
        final String serialNumber = d.getType().getNamespace();
        String modelDescription = "";
        String manufacturer = "";
        final DeviceDescription deviceDescription = d.getDetails().getManufacturerDetails();
        final URL deviceUrl = d.getDetails().getBaseUrl();
        // address stays empty when the device reports no base URL.
        String address = "";
        if (deviceUrl != null) {
            address = deviceUrl.toString();
        }
        if (deviceDescription != null) {
            modelDescription = deviceDescription.manufacturer;
        }

        manufacturer = d.getDetails().getModelDetails().modelDescription;

        final String[] serviceTypes = new String[d.getServices().length];
        for (int ii = 0; ii < serviceTypes.length; ii++) {
            final ServiceType type = d.getServices()[ii].serviceType;
            // Each service type is rebuilt as a URN: namespace schemas-upnp-org, name AVTransport
            // and version 1 give urn:schemas-upnp-org:serviceType:AVTransport:1.
            serviceTypes[ii] = "urn"+":"+type.getNamespace()+":serviceType:"+type.getTypeName()+":"+type.getVersion();
        }
        final String appHash = BMain.appKey;
        final String deviceUuid = d.getIdentity().udn.value;

        final Pair<Main, Scan.Status2> response =
                Scan.addDeviceSDK(model, version, serialNumber, modelDescription,
                        address, manufacturer, serviceTypes, "", appHash, deviceUuid);
        return response.first;
    }
}
