package com.dortelix.sdk.playback;

import org.jupnp.model.types.UDN;

/**
 * Unique device name (jUPnP's UDN); value is the identifier without the "uuid:" prefix.
 */
public final class UdnParser {
    final UDN udn;
    public final String value;

    UdnParser(UDN udn) {
        this.udn = udn;
        this.value = udn.getIdentifierString();
    }

    /**
     * Accepts the name with or without the "uuid:" prefix.
     */
    public static UdnParser parse(String udn) {
        return new UdnParser(UDN.valueOf(udn));
    }

    @Override
    public String toString() {
        return udn.toString();
    }
}
