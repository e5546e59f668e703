package com.dortelix.sdk.playback;

import java.util.HashMap;
import java.util.List;

public class PlaylistParser {

    /**
     *  Maps keys to the registered playlist urls.
     */
    private static HashMap<String, String> urlMap = new HashMap<String, String>();
    private static final Class<?> logClass = PlaylistParser.class;

    /**
     *  Register url as serviced by us.
     * @param url 
     * @return the associated key
     */
    public static synchronized String registerPlaylist(String url) {
        // The same url always gives the same key. The "_m3u8_" prefix keeps these keys apart from
        // buildCacheKey keys, which start with a media type name.
        String key = "_m3u8_" + MimeResolver.hash(url);
        urlMap.put(key, url);
        return key;
    }

    /**
     *  Look up the url for this key.
     * @param key
     * @return the associated url, or null if the key is not registered
     */
    public static synchronized String lookupPlaylist(String key) {
        return urlMap.get(key);
    }

    /**
     *  Unregister this key.
     * @param key
     */
    public static synchronized void unregister(String key) {
        urlMap.remove(key);
    }

    /**
     *  The mime type.
     * @return the content type for the streams.
     */
    public static String getMimeType() {
        return "video/mpeg";
    }

    /*
     * Return the DLNA profile for this m3u8 stream.
     */
    public static String getDlnaProfile(String deviceName) {
        // Matched on renderer type name. Any other device gets null, which StreamRelay passes to
        // setContentFeatures.
        if (DlnaUtils.RendererType.PhilipsTV.toString().equals(deviceName)) {
            return "DLNA.ORG_PN=MPEG_TS_SD_EU";
        } else if (DlnaUtils.RendererType.SamsungTV.toString().equals(deviceName)) {
            return "DLNA.ORG_PN=MPEG_TS_SD_EU;DLNA.ORG_OP=00;DLNA.ORG_FLAGS=ED100000000000000000000000000000";
        }

        return null;
    }

    /**
     *  Build a fake DIDL message for this url.
     * @param url
     * @param profile
     * @return the DIDL meta data
     */
    public static String buildDidlItem(String url, Main profile) {
        // Fixed title and id with a 100-hour duration. The protocolInfo depends on the renderer
        // label.
        StringBuilder didl = new StringBuilder();
        didl.append("<DIDL-Lite "
                + "xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" "
                + "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" "
                + "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" "
                + "xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\">"
                + "<item id=\"testid\" parentID=\"0\" restricted=\"0\">"
                + "<dc:title>ZappoTV</dc:title>"
                + "<upnp:author role=\"ServiceType\">Generic</upnp:author>"
                + "<upnp:genre>Unknown</upnp:genre>"
                + "<res duration=\"100:00:00.000\" protocolInfo=\"http-get:*:");
        String type = profile.getLabel();
        // PhilipsTV and SonyTV get a bare video/mpeg protocolInfo; all others get an MP4 profile.
        if (DlnaUtils.RendererType.PhilipsTV.toString().equals(type) ||
            DlnaUtils.RendererType.SonyTV.toString().equals(type)) {
            didl.append("video/mpeg:*\">");
        } else {
            didl.append(
                    "video/mp4:DLNA.ORG_PN=MPEG4_P2_SP_AAC;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000;\">");
        }
        didl.append(url)
                .append(
                "</res><upnp:class>object.item.videoItem</upnp:class></item></DIDL-Lite>");
        return didl.toString();

    }

    /**
     * Choose the variant two fifths of the way into the playlist.
     * @param playList
     * @return the chosen variant
     */
    static Seek chooseVariant(Pause playList) {
        List<Seek> seeks = playList.playlists;
        // Integer division: 6 variants gives index 2, 11 gives 4, and 1 gives 0. An empty list
        // also gives 0, and get then throws IndexOutOfBoundsException.
        int variantToUseIndex = (seeks.size() - 1) * 2 / 5;
        Seek variant = seeks.get(variantToUseIndex);
        Logger2.getLogger(logClass).debug("Choosing playlist variant: " + variant);

        return variant;
    }
}
