/*
 * Tunes playback to the current renderer from two sources: a built-in table mapping MIME types to
 * DLNA protocolInfo parameters, and a profile map from loadProfiles that holds aliases,
 * workarounds, capabilities and sequences per renderer. configureRenderer resolves a renderer name
 * to an alias through regex keys. It then gives the Main object its label, filters, capability map
 * and sequence map. buildDidl and getDlnaProfile later read those filters from
 * PlaybackController's current device. loadProfiles must succeed first, or configureRenderer
 * throws and the other lookups fall into their catch paths.
 */
package com.dortelix.sdk.playback;

import com.dortelix.sdk.ZappoTVMediaItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DlnaUtils {
    private final static Class<?> loggingClass = DlnaUtils.class;
    /**
     * Deserialized profile tree, null until loadProfiles succeeds; the keys read here are Aliases,
     * RendererWorkarounds, RendererCapabilities and RendererSequences.
     */
    private static java.util.Map<String, Object> profiles;
    /**
     * Filled once by the static block; video/mp4_samsung is an extra key that only getDlnaProfile
     * reads.
     */
    private static Hashtable<String, String> dlnaProfiles = new Hashtable<String, String>();

    /**
     * The labels equal the constant names and are compared with resolved aliases in
     * configureRenderer.
     */
    public enum RendererType {
        SamsungTV("SamsungTV"),
        SonyTV("SonyTV"),
        PopcornHour("PopcornHour"),
        WDTV("WDTV"),
        XBMC("XBMC"),
        Xbox360("Xbox360"),
        LGDLNATV("LGDLNATV"),
        WMP("WMP"),
        PanasonicTV("PanasonicTV"),
        PhilipsTV("PhilipsTV");

        private String label;

        private RendererType(String label) {
            this.label = label;
        }

        @Override
        public final String toString() {
            return this.label;
        }
    }

    static {
        // Tokens alternate key then value and are split on any whitespace, including the tab, so a
        // value containing a space would shift the pairing.
        StringTokenizer tokens = new StringTokenizer("image/gif          DLNA.ORG_PN=GIF_LRG image/jpeg         DLNA.ORG_PN=JPEG_LRG image/jp2          DLNA.ORG_PN=JPEG_LRG image/png          DLNA.ORG_PN=PNG_LRG image/bmp          DLNA.ORG_PN=BMP_LRG image/tiff         DLNA.ORG_PN=TIFF_LRG audio/mpeg         DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000 audio/mp4          DLNA.ORG_PN=AAC_ISO_320;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000 audio/x-ms-wma     DLNA.ORG_PN=WMABASE;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000 audio/x-wav        DLNA.ORG_PN=WAV;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000 video/avi          DLNA.ORG_PN=AVI;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000 video/mp4          DLNA.ORG_PN=MPEG4_P2_SP_AAC;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000 video/mp4_samsung\tDLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000 video/mpeg         DLNA.ORG_PN=MPEG_PS_PAL;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000 video/quicktime    DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000 video/x-ms-wmv     DLNA.ORG_PN=WMVHIGH_BASE;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000 video/x-msvideo    DLNA.ORG_PN=AVI;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000 video/x-matroska   DLNA.ORG_PN=MPEG_PS_NTSC;DLNA.ORG_OP=01 video/x-ms-asf     DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000");
        while (tokens.hasMoreTokens()) {
            dlnaProfiles.put(tokens.nextToken(), tokens.nextToken());
        }
    }

    /**
     * On any decode or parse failure a fatal message is logged, and the previous map, possibly
     * null, stays in place.
     */
    public static void loadProfiles(String str) {
        try {
            profiles = Deserializer.deserialize(Scanner.decodeToString(str));
        } catch (Exception e) {
            Logger2.getLogger(loggingClass).fatal("Error: " + e.getMessage());
        }
    }

    /**
     * True only when the current device's profile has the given filter.
     */
    public static boolean isSettingEnabled(String setting) {
        return checkSetting(null, setting);
    }

    /**
     * The renderer argument is overwritten with the current device, so callers pass null. Any
     * exception gives false and a warning that names the UDN when it can be read.
     */
    private static boolean checkSetting(Device2<String, DeviceInfo, Main> renderer, String setting) {
        boolean res = false;
        try {
            renderer = PlaybackController.getCurrentDevice();
            res = renderer.profile.isFiltered(setting);
        } catch (Exception e) {
            String rendererName = null;
            try {
                rendererName = renderer.info.getIdentity().udn.value;
            } catch (NullPointerException e2) {
            }
            Logger2.getLogger(loggingClass).warn("Error workaround: " + setting + " for " + rendererName);
        }
        return res;
    }

    /**
     * Tries the exact name, then the alias (resolved here when null). Returns null if neither key
     * exists, and the empty map only when a lookup throws.
     */
    private static java.util.Map<String, Object> getDeviceCapabilities(String name, String alias) {
        // empty object, to be used with the default capabilities
        java.util.Map<String, Object> defaultCapabilities = new HashMap<String, Object>();
        try {
            if (alias == null) {
                alias = resolveAlias(name);
            }
            java.util.Map<String, Object> devices = (java.util.Map<String, Object>) profiles.get("RendererCapabilities");
            java.util.Map<String, Object> ret = (java.util.Map<String, Object>) devices.get(name);
            if (ret == null) {
                ret = (java.util.Map<String, Object>) devices.get(alias);
            }
            return ret;
        } catch (Exception e) {
            Logger2.getLogger(loggingClass).error("Error getDeviceCapabilities for " + name, e);
            return defaultCapabilities;
        }
    }

    public static String getMediaTypeName(ZappoTVMediaItem.MediaType mediatype) {
        return PlaybackController.getCurrentDevice().profile.getPlaybackSequence(mediatype);
    }

    /**
     * Same name-then-alias lookup as for capabilities, but a missing entry and a failure both give
     * an empty map, never null.
     */
    private static java.util.Map<String, Object> getRendererSequences(String name, String alias) {
        java.util.Map<String, Object> result = null;
        try {
            java.util.Map<String, Object> sequences = (java.util.Map<String, Object>) profiles.get("RendererSequences");
            java.util.Map<String, Object> seq = (java.util.Map<String, Object>) sequences.get(name);
            if (seq == null) {
                seq = (java.util.Map<String, Object>) sequences.get(alias);
            }
            result = seq;
        } catch (Exception e) {
            Logger2.getLogger(loggingClass).error("Null renderer probably");
        }
        if (result == null) {
            result = new HashMap<String, Object>();
        }

        return result;
    }

    /**
     * Each Aliases key is a regex that must match the whole name. The first match in the map's
     * iteration order wins, so overlapping patterns depend on that order. No match or a failure
     * returns the name itself, and null returns an empty string.
     */
    public static String resolveAlias(String name) {
        if (name == null) {
            return "";
        }
        try {
            Pattern p;
            Matcher m;
            java.util.Map<String, Object> aliases = (java.util.Map<String, Object>) profiles.get("Aliases");
            Iterator<?> i = aliases.keySet().iterator();
            while (i.hasNext()) {
                String re = (String) i.next();
                p = Pattern.compile(re);
                m = p.matcher(name);
                if (m.matches()){
                	return (String) aliases.get(re);
                }
            }
        } catch (Exception e) {
            Logger2.getLogger(loggingClass).error("Null renderer probably");
        }
        return name;
    }

    /**
     * A null MIME type counts as audio/mpeg, and an unknown one yields *. Example: image/png gives
     * DLNA.ORG_PN=PNG_LRG. For video/mp4 the video/mp4_samsung entry is used only while the
     * SamsungMP4DLNACF filter is on.
     */
    public static String getDlnaProfile(String mimeType) {

        if (mimeType == null) {
            mimeType = "audio/mpeg";
        }
        String profile = null;
        try {
            if (checkSetting(null, "SamsungMP4DLNACF") && mimeType.equals("video/mp4")) {
                profile = dlnaProfiles.get("video/mp4_samsung");
            } else {
                profile = dlnaProfiles.get(mimeType);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            profile = dlnaProfiles.get(mimeType);
        }
        if (profile == null) {
            profile = "*";
        }
        return profile;
    }

    public static void configureRenderer(Main r) {
        // models and workarounds
        String rendererName = r.getName();
        String rendererAlias = resolveAlias(rendererName);
        r.setLabel(rendererAlias);
        java.util.Map<String, Object> workarounds = (java.util.Map<String, Object>) profiles.get("RendererWorkarounds");
        ArrayList<String> filters = (ArrayList<String>) workarounds.get(rendererName);
        // The alias is tried only when the exact name has no entry. With no regex match the alias
        // equals the name, so the retry hits the same key.
        if (filters == null && (rendererAlias != null && rendererAlias.length() > 0)) {
            filters = (ArrayList<String>) workarounds.get(rendererAlias);
        }
        // A missing entry starts an empty list, and copying stops repeated calls from piling fixed
        // filters into the profile map.
        filters = filters == null ? new ArrayList<String>() : new ArrayList<String>(filters);
        // Fixed filters are added to a copy of the list taken from the profile map.
        if (RendererType.LGDLNATV.toString().equals(rendererAlias)) {
			// The comparisons are exact and case-sensitive, so a name that no alias pattern
			// matched gets none of these fixed filters. PLAYON is compared as a plain string, not
			// a RendererType.
			filters.add("SimpleMetadata");
			filters.add("WaitBetweenUPnPCommands");
			 filters.add("Ignore500");
        } else if (RendererType.WDTV.toString().equals(rendererAlias)) {
            filters.add("SimpleMetadata");
        } else if (RendererType.PanasonicTV.toString().equals(rendererAlias)) {
            filters.add("SimpleMetadataMusicOnly");
        } else if (RendererType.SonyTV.toString().equals(rendererAlias)) {
			filters.add("NoDLNACFInHeader");
			filters.add("Ignore500");
        } else if (RendererType.SamsungTV.toString().equals(rendererAlias)) {
            filters.add("SamsungMP4DLNACF");
            filters.add("Ignore500");
        } else if (RendererType.PhilipsTV.toString().equals(rendererAlias)) {
            filters.add("Ignore500");
        } else if ("PLAYON".equals(rendererAlias)) {
            filters.add("InitWithMP4");
        }
        r.setFilters(filters);

        // Capabilities may be null when no entry exists, while sequences never are.
        java.util.Map<String, Object> capabilities = getDeviceCapabilities(rendererName, rendererAlias);
        r.setPlaybackMap(capabilities);
        java.util.Map<String, Object> sequences = getRendererSequences(rendererName, rendererAlias);
        r.setSequenceMap(sequences);
    }

    /**
     * Looks up the entry for the name iDevice, after resolving its alias.
     */
    public static java.util.Map<String, Object> getDefaultCapabilities() {

        return getDeviceCapabilities("iDevice", null);
    }

    /**
     * The URL is XML-escaped unless the current profile has UnescapeURLInDidl, and a null URL
     * becomes empty only on that escaping path. Video streams are built by PlaylistParser; other
     * types get a one-item DIDL-Lite document.
     */
    public static String buildDidl(String mediaUrl, String mimeType, ZappoTVMediaItem.MediaType mediaType) {
        Main renderer = PlaybackController.getCurrentDevice().profile;

        if(renderer == null || !renderer.isFiltered("UnescapeURLInDidl")) {

            if (mediaUrl == null) {
                mediaUrl = "";
            } else {
                // & is replaced first so entities made by later replacements are not escaped
                // again; a&b<c becomes a&amp;b&lt;c.
                mediaUrl = mediaUrl.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;").replaceAll("'", "&apos;");
            }
        }

        String DIDL_HEAD = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\">\n";
        String DIDL_TAIL = "</DIDL-Lite>";
        // Example: a name of AUDIO gives object.item.audioItem.
        String mediaClass = "object.item." + mediaType.name.toLowerCase() + "Item";

        // generate DIDL
        String didl;

        if (ZappoTVMediaItem.MediaType.VIDEOSTREAM == mediaType) {
            didl = PlaylistParser.buildDidlItem(mediaUrl, renderer);
        } else {
            didl = "";
            didl += DIDL_HEAD;
            didl += "\t<item id=\".mediatype.\" parentID=\"zappotv.splash\" restricted=\"0\">\n";
            didl += "\t\t<dc:title>Unknown</dc:title>\n";
            didl += "\t\t<res ";
            // This default matches getDlnaProfile's own, so image/png yields protocolInfo
            // http-get:*:image/png:DLNA.ORG_PN=PNG_LRG.
            String profile = (mimeType == null ? "audio/mpeg" : mimeType) + ":" + getDlnaProfile(mimeType);
            didl += "protocolInfo=\"http-get:*:" + profile + "\">" + mediaUrl + "</res>\n";
            didl += "\t\t<upnp:class>" + mediaClass + "</upnp:class>\n";
            didl += "\t</item>\n";
            didl += DIDL_TAIL;
        }

        return didl;
    }

    /**
     * The item's resolved capability name is lowercased and looked up in the map's set, and any
     * NullPointerException counts as unsupported.
     */
    public static boolean supportsItem(Map map, ZappoTVMediaItem item) {
        try {
            Set<String> caps = map.capabilityNames;
            String itemCapability = MimeResolver.resolve(item).toLowerCase();
            // HLS playlists are checked against MP4 support
            if (itemCapability.equals("m3u8")){
                itemCapability = "mp4";
            }
            if (caps.contains(itemCapability)) {
                return true;
            }
        } catch (NullPointerException e) {
        }
        return false; // assume it's not true
    }

}
