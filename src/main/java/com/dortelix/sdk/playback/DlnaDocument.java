package com.dortelix.sdk.playback;

import org.jupnp.model.types.DLNADoc;

/**
 * DLNA document declaration of a device description (jUPnP's DLNADoc).
 */
public final class DlnaDocument {
    final DLNADoc doc;

    DlnaDocument(DLNADoc doc) {
        this.doc = doc;
    }
}
