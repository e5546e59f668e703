/*
 * Mutable tree of parsed device description data that is converted into DeviceInfo objects.
 * toDevice starts the conversion with the spec version and base URL. buildDevice then recurses
 * through embedded devices first, so children are built before their parent and all share that
 * version and base URL. Icons and services become IconInfo and Service arrays, each service
 * through ServiceDescriptor.toService, and the given DeviceInfo is the factory for devices and
 * services throughout.
 */
package com.dortelix.sdk.playback;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public final class Device {
    public URL baseUrl;
    public DeviceType deviceClass;
    public DlnaCapabilities dlnaCapabilities;
    public List<DlnaDocument> dlnaDocs = new ArrayList<DlnaDocument>();
    public List<Device> embeddedDevices = new ArrayList<Device>();
    public String friendlyName;
    public List<DeviceIcon> icons = new ArrayList<DeviceIcon>();
    public String manufacturer;
    public URI manufacturerUrl;
    public String modelDescription;
    public String modelName;
    public String modelNumber;
    public URI modelUrl;
    public URI presentationUrl;
    public List<ServiceDescriptor> services = new ArrayList<ServiceDescriptor>();
    public String serialNumber;
    public SpecVersion specVersion = new SpecVersion();
    public String udn;
    public String upc;

    /**
     * Embedded devices are converted depth-first with the same factory, version and base URL, so a
     * child's own baseUrl field is not read. A DescriptionException from any child or service
     * aborts the whole build.
     */
    private DeviceInfo buildDevice(DeviceInfo di, DeviceVersion ver, URL baseurl) throws DescriptionException {
        List<DeviceInfo> embedded = new ArrayList<DeviceInfo>();
        for (Device d2 : this.embeddedDevices) {
            embedded.add(d2.buildDevice(di, ver, baseurl));
        }
        return di.createDevice(this.deviceClass, ver, UdnParser.parse(this.udn), new DeviceSpec(
                baseurl, this.friendlyName, new DeviceDescription(this.manufacturer, this.manufacturerUrl), new ModelInfo(
                this.modelName, this.modelDescription, this.modelNumber, this.modelUrl), this.serialNumber, this.upc,
                this.presentationUrl, this.dlnaDocs.toArray(new DlnaDocument[this.dlnaDocs.size()]),
                this.dlnaCapabilities
        ), toIcons(), toServices(di), embedded);
    }

    /**
     * Copies each icon's fields, in list order, into a new array of equal length.
     */
    private IconInfo[] toIcons() {
        IconInfo[] icons = new IconInfo[this.icons.size()];
        int i = 0;
        for (DeviceIcon icon : this.icons) {
            icons[i] = new IconInfo(icon.mimeType, icon.width, icon.height, icon.depth, icon.url);
            i++;
        }
        return icons;
    }

    private Service[] toServices(DeviceInfo di) throws DescriptionException {
        Service[] services = di.newServiceArray(this.services.size());
        int i = 0;
        for (ServiceDescriptor s : this.services) {
            services[i] = s.toService(di);
            i++;
        }
        return services;
    }

    public final DeviceInfo toDevice(DeviceInfo di) throws DescriptionException {
        return buildDevice(di, new DeviceVersion(this.specVersion.major, this.specVersion.minor), this.baseUrl);
    }
}
