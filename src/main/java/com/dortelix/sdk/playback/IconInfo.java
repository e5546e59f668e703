/*
 * Wraps a jUPnP Icon built from MIME type, width, height, colour depth and URL; package code reads
 * it through the icon field.
 */
package com.dortelix.sdk.playback;

import java.net.URI;

import org.jupnp.model.meta.Icon;

/**
 * Icon of a device (jUPnP's Icon).
 */
public final class IconInfo {
    final Icon icon;

    public IconInfo(String mimeType, int width, int height, int depth, URI url) {
        this.icon = new Icon(mimeType, width, height, depth, url);
    }
}
