/*
 * Tracks the device's network state: refreshNetworkType caches the active network type and the
 * Wi-Fi IPv4 address in static fields that getNetworkType and getLocalIpAddress then read, and
 * getLocalIpAddress falls back to scanning interfaces when no Wi-Fi address is cached. The HTTP
 * helpers probe urls with HEAD or plain requests to read a header, resolve a redirect chain or
 * check for DLNA content features, turning failures into null, the given url or false.
 */
package com.dortelix.sdk.playback;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.Enumeration;

public class NetworkUtils
{
    private static final Class<?>    logClass    = NetworkUtils.class;
    /**
     * Last value stored by fetchNetworkType: a ConnectivityManager type constant, -1 when nothing
     * is connected, and -1000 before the first fetch.
     */
    private static Integer           networkType = -1000;

    /**
     * The phone's Wi-Fi address, where the renderers are; read by refreshNetworkType, null without
     * Wi-Fi.
     */
    private static String           wifiAddress = null;

    /**
     * Call this before getNetworkType or getLocalIpAddress so that both read current values.
     */
    public static void refreshNetworkType(Context context)
    {
        NetworkUtils.networkType = NetworkUtils.fetchNetworkType(context);
        int ip = ((WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()
                .getIpAddress();
        wifiAddress = ip == 0 ? null : (ip & 0xff) + "." + (ip >> 8 & 0xff)
                + "." + (ip >> 16 & 0xff) + "." + (ip >>> 24);
    }

    public static int getNetworkType()
    {
        return NetworkUtils.networkType;
    }

    public static boolean isWifiConnected(Context context)
    {
        return ((ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE))
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                .isConnectedOrConnecting();
    }

    /**
     * Only a CONNECTED active network counts; connecting, disconnected or absent networks all
     * store -1, and the result also replaces the cached value.
     */
    public static int fetchNetworkType(Context context)
    {
        synchronized (NetworkUtils.networkType)
        {
            final NetworkInfo activeNetworkInfo =
                    ((ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE))
                            .getActiveNetworkInfo();
            if (activeNetworkInfo != null)
            {
                final NetworkInfo.State networkState =
                        activeNetworkInfo.getState();
                if (NetworkInfo.State.CONNECTED == networkState)
                {
                    NetworkUtils.networkType = activeNetworkInfo.getType();
                }
                else
                {
                    NetworkUtils.networkType = -1;
                }
            }
            else
            {
                NetworkUtils.networkType = -1;
            }
        }
        return NetworkUtils.networkType;
    }

    public static String getLocalIpAddress()
    {
        // The Wi-Fi address cached by refreshNetworkType takes priority over the interface scan.
        if (wifiAddress != null)
        {
            return wifiAddress;
        }
        try
        {
            for (Enumeration<NetworkInterface> en =
                    NetworkInterface.getNetworkInterfaces(); en
                    .hasMoreElements();)
            {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr =
                        intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
                {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    final String address = inetAddress.getHostAddress()
                            .toString();
                    // Only dotted IPv4 text matches the pattern, so IPv6 addresses are skipped;
                    // the first non-loopback match in enumeration order is returned.
                    if (!inetAddress.isLoopbackAddress()
                            && address.matches("[0-9]{1,3}\\.[0-9]{1,3}\\."
                                    + "[0-9]{1,3}\\.[0-9]{1,3}"))
                    {

                        return address;
                    }
                }
            }
        }
        catch (SocketException ex)
        {
        }
        // Reached when no address qualifies or the interfaces cannot be listed.
        return null;
    }

    /**
     * Sends a HEAD request that follows redirects and returns the named header, or null when it is
     * absent or anything fails.
     */
    public static String getHeaderValue(
        String sourceUrl, String headerName)
    {
        String value = null;
        try
        {
            HttpURLConnection conn =
                    (HttpURLConnection) new URL(sourceUrl).openConnection();
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("HEAD");
            value = conn.getHeaderField(headerName);

        }
        catch (Exception e)
        {
        }
        return value;
    }

    public static String resolveRedirectUrl(String sourceUrl)
    {
        // Follows at most five redirect hops.
        return followRedirects(sourceUrl, 5);
    }

    /**
     * Follows up to count redirects; relative urls, non-redirect responses
     * and failures leave the url unchanged.
     */
    private static String followRedirects(String url, int count)
    {
        String redirectUrl = url;
        try
        {
            if (url == null)
            {
                Logger2.getLogger(logClass).error("Redirection: url is null!");
            }
            else
            if (!url.startsWith("/"))
            {
                HttpURLConnection connection =
                        (HttpURLConnection) new URL(url).openConnection();
                connection.setInstanceFollowRedirects(false);

                int response = connection.getResponseCode();
                switch (response)
                {
                    case HttpURLConnection.HTTP_MOVED_PERM:
                    case HttpURLConnection.HTTP_MOVED_TEMP:
                    case HttpURLConnection.HTTP_SEE_OTHER:
                    // 307 is the temporary redirect, which has no HttpURLConnection constant.
                    case 307:
                        String location = connection.getHeaderField("Location");
                        connection.disconnect();
                        // On the last allowed hop the Location is returned without being
                        // requested, so it may itself redirect; a missing Location header makes
                        // the result null.
                        if (count <= 1)
                        {
                            redirectUrl = location;
                        }
                        else
                        {
                            redirectUrl = followRedirects(location, count - 1);
                        }
                        break;

                }
                connection.disconnect();
            }
        }
        catch (Exception ex)
        {
            Logger2.getLogger(logClass).error(HttpClient2.describeException(ex));
        }

        return redirectUrl;
    }

    /**
     * Asks the server for DLNA content features through a request header; the result is true only
     * for a 200 response that carries ContentFeatures.DLNA.ORG, and because redirects are not
     * followed, a 3xx answer or any exception gives false.
     */
    public static boolean hasDlnaContentFeatures(String url)
    {
        try
        {
            HttpURLConnection urlConnection =
                    (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setRequestMethod("HEAD");
            urlConnection.addRequestProperty("GetContentFeatures.DLNA.ORG",
                                             "1");
            final String contentFeatures =
                    urlConnection.getHeaderField("ContentFeatures.DLNA.ORG");
            if (contentFeatures != null
                    && urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
                return true;
            else
                return false;
        }
        catch (Exception e)
        {
        }
        return false;
    }
}
