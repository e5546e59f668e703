/*
 * Describes a discovered device by name, address and port, with an enabled flag that starts true.
 * The id is fixed in the constructor from the raw address bytes followed by the port written in
 * decimal as UTF-8 text, so the same address and port always give the same id.
 */
package com.dortelix.sdk.playback;

import java.math.BigInteger;
import java.net.InetAddress;
import java.security.MessageDigest;

/**
 * Device representation; its id is an MD5 hash of address and port.
 */
public class Model {
    private static final Class<?> LOG_CLASS = Model.class;

    private String name;
    private InetAddress address;
    private int port;
    private String id;
    private boolean enabled;

    public Model(String name, InetAddress address, int port) {
        this.name = name;
        this.address = address;
        this.port = port;
        this.enabled = true;
        try {
            MessageDigest messageDigesterMD5 = MessageDigest.getInstance("MD5");
            messageDigesterMD5.update(address.getAddress());
            messageDigesterMD5.update(String.valueOf(port).getBytes("UTF-8"));
            // Signum 1 keeps the digest positive, and %032X pads with leading zeros, so the id is
            // always 32 uppercase hex digits.
            this.id = String.format("%032X", new BigInteger(1, messageDigesterMD5.digest()));
        } catch (Exception e) {
            Logger2.forClass(LOG_CLASS).error(e.getMessage());
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public final
    String getName() {
        return this.name;
    }

    public final
    InetAddress getAddress() {
        return this.address;
    }

    public final
    int getPort() {
        return this.port;
    }

    public final
    String getId() {
        return this.id;
    }

    @Override
    public String toString() {
        return "Device{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", inetAddress='" + address + '\'' +
                ", port=" + port +
                '}';
    }

    public final
    boolean isEnabled() {
        return this.enabled;
    }

    public final
    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
