/*
 * Turns either a cached device entry or a discovered Model into one serializable record with a
 * display name, a path, capability data and a playing flag. fromAll joins both sources, cached
 * entries first. supports answers capability questions in two ways: cached devices match the
 * capability against a text stored per media type, while Model devices follow a fixed rule chosen
 * by fromModel.
 */
package com.dortelix.sdk.playback;

import com.dortelix.sdk.ZappoTVMediaItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Map implements Serializable {
    private static Class<?> logClass = Map.class;
    private boolean fromModel = false;
    public String displayName = null;
    public String name = null;
    public Set<String> capabilityNames = null;
    public String path = null;
    private boolean playing = false;
    private java.util.Map<String, Object> capabilities = null;

    /**
     * The display name is the name plus the last four characters of path in brackets, so path
     * "abcd-1234" and name "TV" give "TV (1234)". A null path or one shorter than four characters
     * throws inside the try, leaving the bare name.
     */
    private static void appendSuffix(Map device) {
        device.displayName = device.name;
        try {
            String ipSuffix = device.path.substring(device.path.length() - 4);
            device.displayName = device.displayName + " (" + ipSuffix + ")";
        } catch (Exception e) {
        }
    }

    /**
     * Returns null for a null entry; tags and the capability map come from the entry's profile,
     * and playing takes the profile's seekable flag.
     */
    public static Map fromCache(Device2<String, DeviceInfo, Main> m) {
        if (m != null) {
            Map device = new Map();
            m.profile.getHistory();
            device.capabilityNames = m.profile.getTags();
            device.name = m.info.getDetails().getFriendlyName();
            device.path = m.info.getIdentity().udn.value;
            device.capabilities = m.profile.getPlaybackMap();
            device.playing = m.profile.isSeekable();

            appendSuffix(device);

            if (m.info.hasServices()) {
                Matcher matcher = Pattern.compile("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\:[0-9]{1,5}").matcher(m.info.getIdentity().toString());
                String ip = matcher.find() ? matcher.group() : null;
                String url = "http://" + ip + m.info.getServices()[0].getPath();
            }
            return device;
        }

        return null;
    }

    /**
     * Tags and the capability map come from the static Base, so every Model device shares them;
     * playing mirrors isEnabled, and fromModel makes supports use the fixed rule.
     */
    public static Map fromDevice(Model model) {
        if (model == null)
            return null;

        Map device = new Map();
        Base.getHistory();
        device.capabilityNames = Base.getTags();
        device.name = model.getName();
        device.path = model.getId();
        device.capabilities = Base.getPlaybackMap();
        device.playing = model.isEnabled();
        device.fromModel = true;

        appendSuffix(device);

        return device;
    }

    /**
     * Cached entries are read while holding the lock of the knownDevices map, then Model devices
     * are appended; a null entry in either source adds a null to the result.
     */
    public static List<Map> fromAll(java.util.Map<String, Device2<String, DeviceInfo, Main>> knownDevices, List<Model> bonjourDevices) {
        List<Map> result = new ArrayList(knownDevices.size() + bonjourDevices.size());
        synchronized (knownDevices) {
            for (Device2<String, DeviceInfo, Main> m : knownDevices.values()) {
                result.add(fromCache(m));
            }
        }

        for (Model device : bonjourDevices) {
            result.add(fromDevice(device));
        }

        return result;
    }

    /**
     * For cached devices the capability text is a substring test via the regex ".*" + capability +
     * ".*": a stored "SEEK,VOLUME" supports SEEK and VOLUME but not MUTE. A missing entry for the
     * media type gives false.
     */
    public final boolean supports(BRecv klass, Capability capability) {
        if (klass == null) {
            return false;
        }
        if (!this.fromModel) {
            ZappoTVMediaItem.MediaType mediaType = klass.getMediaType();
            if (this.capabilities == null) {
                Logger2.forClass(logClass).error("capabilities is null");
                return false;
            }
            String capabilityString = (String) this.capabilities.get(mediaType.name);
            return capabilityString != null && capabilityString.matches(".*" + capability + ".*");
        }
        // Model devices report only SEEK and SHOW_POSITION; VOLUME and MUTE fall through to false.
        switch (capability) {
            case SEEK:
            case SHOW_POSITION:
                return true;
            case VOLUME:
            case MUTE:
        }

        return false;
    }

    public final boolean isPlaying() {
        return this.playing;
    }

    public enum Capability {
        SEEK("SEEK"),
        SHOW_POSITION("SHOW_POSITION"),
        VOLUME("VOLUME"),
        MUTE("MUTE");

        private final String label;

        Capability(String label) {
            this.label = label;
        }

        /**
         * The label is spliced into the regex in supports, so it has to stay free of regex
         * metacharacters.
         */
        @Override
        public final String toString() {
            return this.label;
        }
    }
}
