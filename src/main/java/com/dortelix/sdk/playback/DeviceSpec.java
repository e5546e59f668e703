/*
 * Wraps jUPnP device details in both directions: the package constructor adopts details read from
 * a device, which may be null, and the public one assembles new details by unwrapping each SDK
 * wrapper it is given. The getters null-check the details and wrap each nested jUPnP part anew on
 * every call.
 */
package com.dortelix.sdk.playback;

import java.net.URI;
import java.net.URL;

import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.DLNADoc;

/**
 * Description of a device (jUPnP's DeviceDetails). A device whose description was not read has no
 * details; then every getter answers null.
 */
public final class DeviceSpec {
    final DeviceDetails details;

    DeviceSpec(DeviceDetails details) {
        this.details = details;
    }

    public DeviceSpec(URL baseUrl, String friendlyName, DeviceDescription manufacturer, ModelInfo model,
            String serialNumber, String upc, URI presentationUri, DlnaDocument[] dlnaDocs,
            DlnaCapabilities dlnaCapabilities) {
        // Stays null when no DLNA documents are given, so DeviceDetails receives a null array
        // rather than an empty one.
        DLNADoc[] docs = null;
        if (dlnaDocs != null) {
            docs = new DLNADoc[dlnaDocs.length];
            for (int i = 0; i < dlnaDocs.length; i++) {
                docs[i] = dlnaDocs[i].doc;
            }
        }
        // Each optional wrapper may be null, and its jUPnP object is then passed on as null.
        this.details = new DeviceDetails(baseUrl, friendlyName, manufacturer == null ? null : manufacturer.details,
                model == null ? null : model.details, serialNumber, upc, presentationUri, docs,
                dlnaCapabilities == null ? null : dlnaCapabilities.caps);
    }

    public String getFriendlyName() {
        return details == null ? null : details.getFriendlyName();
    }

    public ModelInfo getModelDetails() {
        ModelDetails model = details == null ? null : details.getModelDetails();
        // A new ModelInfo on each call, so two calls give two different objects.
        return model == null ? null : new ModelInfo(model);
    }

    public DeviceDescription getManufacturerDetails() {
        ManufacturerDetails manufacturer = details == null ? null : details.getManufacturerDetails();
        return manufacturer == null ? null : new DeviceDescription(manufacturer);
    }

    public URL getBaseUrl() {
        return details == null ? null : details.getBaseURL();
    }
}
