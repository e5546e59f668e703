/*
 * Mutable record of one device icon's type, size, depth and URL.
 */
package com.dortelix.sdk.playback;

import java.net.URI;

public final class DeviceIcon {
    public int depth;
    public int height;
    public String mimeType;
    public URI url;
    public int width;
}
