package com.drataza.lvmediaplayer;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.drataza.DeviceCapabilities;
import com.drataza.LVSurfaceView;
import com.drataza.NativeLibrary;
import com.drataza.bitrate.BitrateRecommender;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.Locale;
import java.util.Map;

/**
 * MediaPlayer subclass that plays audio/video files and streams through a native player engine.
 * It adds HTTP streaming bitrate control, DRM, subtitle, audio track and platform benchmark support.
 * <p>
 * Events from the native layer are delivered to the registered listeners on the thread whose
 * Looper was current when the player was created (the main Looper otherwise).
 */
public class LVMediaPlayer extends MediaPlayer
{
    private final static String TAG = "LVMediaPlayer";

    //---------------------------------------
    // MsgID Definitions between Java and CBs
    //---------------------------------------
    // Generic error codes
    public static final int MEDIA_ERROR_UNKNOWN = 1;
    public static final int MEDIA_ERROR_SERVER_DIED = 100;
    public static final int MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK = 200;

    //-----------------------------------------
    // Generic informational and warning errors
    //-----------------------------------------
    public static final int MEDIA_INFO_UNKNOWN = 1;
    public static final int MEDIA_INFO_VIDEO_TRACK_LAGGING = 700;
    public static final int MEDIA_INFO_BAD_INTERLEAVING = 800;
    public static final int MEDIA_INFO_NOT_SEEKABLE = 801;
    public static final int MEDIA_INFO_METADATA_UPDATE = 802;

    //---------------------------------------
    // Subtitles/closed captions related errors
    //---------------------------------------
    public static final int MEDIA_INFO_SUBTITLE = 2000;
    public static final int MEDIA_INFO_NEW_SUBTITLE = 2001;
    public static final int MEDIA_INFO_NO_SUBTITLE = 2002;

    //---------------------------------------
    // HTTP streaming informational
    //---------------------------------------
    public static final int MEDIA_INFO_HTTP_STREAMING = 1000;
    public static final int MEDIA_INFO_CURRENT_BITRATE = 1001;
    public static final int MEDIA_INFO_ALTERNATE_CHANGE = 1002;
    public static final int MEDIA_INFO_TIME_SHIFT = 1003;
    public static final int MEDIA_INFO_EVENT_PLAYLIST_START = 1004;
    public static final int MEDIA_INFO_EVENT_PLAYLIST_STOP = 1005;
    public static final int MEDIA_INFO_DURATION_CHANGED = 1006;
    public static final int MEDIA_INFO_NEW_METADATA_ID3 = 1007;
    public static final int MEDIA_INFO_HD_DECODING_NOT_SUPPORTED = 1008;

    //---------------------------------------
    // DRM errors and information
    //---------------------------------------
    public static final int MEDIA_INFO_DRM = 3000;
    public static final int MEDIA_INFO_DRM_NOT_AUTHORIZED = 3001;
    public static final int MEDIA_INFO_DRM_FAIL = 3002;
    public static final int MEDIA_INFO_DRM_SERVER_NOT_REACHABLE = 3003;
    public static final int MEDIA_INFO_DRM_SILENT_ACQUISITION_BEGIN = 3004;
    public static final int MEDIA_INFO_DRM_SILENT_ACQUISITION_END = 3005;
    public static final int MEDIA_INFO_DRM_TRIGGER_LICENSE_BEGIN = 3006;
    public static final int MEDIA_INFO_DRM_TRIGGER_LICENSE_END = 3007;

    //---------------------------------------
    // Network informational
    //---------------------------------------
    public static final int MEDIA_INFO_NETWORK = 4000;
    public static final int MEDIA_INFO_NETWORK_DOWN = 4001;
    public static final int MEDIA_INFO_NETWORK_NO_FILE = 4002;
    public static final int MEDIA_INFO_NETWORK_UP = 4003;
    //---------------------------------------
    // Video Experience HD related info
    //---------------------------------------
    public static final int MEDIA_INFO_VIDEOEXPERIENCEHD = 7000;
    public static final int MEDIA_INFO_VIDEOEXPERIENCEHD_ENABLE = 7001;
    public static final int MEDIA_INFO_VIDEOEXPERIENCEHD_DISABLE = 7002;
    //---------------------------------------
    // Benchmark information
    //---------------------------------------
    public static final int MEDIA_INFO_BENCHMARK = 6000;
    /**
     * For MEDIA_INFO messages, onInfo() receives the category (such as MEDIA_INFO_BENCHMARK, 6000)
     * as "what" and the detail code (such as 6001) as "extra".
     */
    public static final int MEDIA_INFO_BENCHMARK_STARTED = 6001;
    public static final int MEDIA_INFO_BENCHMARK_DONE = 6002;
    public static final int MEDIA_INFO_BENCHMARK_FAIL = 6003;

    //---------------------------------------
    // Certificate type for setSSLCACert and setSSLClientCert
    //---------------------------------------
    public static final int CERTIFICATE_TYPE_PEM = 0;
    public static final int CERTIFICATE_TYPE_DER = 1;
    public static final int CERTIFICATE_TYPE_ENG = 2;

    //---------------------------------------
    // Display mode for LVSurfaceView
    //---------------------------------------
    public static final int DISPLAY_MODE_FIT = 0;
    public static final int DISPLAY_MODE_STRETCH = 1;
    public static final int DISPLAY_MODE_CROP = 2;

    //---------------------------------------
    // Video Experience HD mode
    //---------------------------------------
    public static final int VIDEO_EXPERIENCE_OFF = 0;
    public static final int VIDEO_EXPERIENCE_HD = 1;
    public static final int VIDEO_EXPERIENCE_SIDE_BY_SIDE = 2;

    /**
     * These are the "what" values that the native layer passes to postEventFromNative(). They must
     * stay in step with the native side.
     */
    private static final int MEDIA_NOP = 0; // interface test message
    private static final int MEDIA_PREPARED = 1;
    private static final int MEDIA_PLAYBACK_COMPLETE = 2;
    private static final int MEDIA_BUFFERING_UPDATE = 3;
    private static final int MEDIA_SEEK_COMPLETE = 4;
    private static final int MEDIA_SET_VIDEO_SIZE = 5;
    private static final int MEDIA_DOWNLOAD_UPDATE = 6;
    private static final int MEDIA_ERROR = 100;
    private static final int MEDIA_INFO = 200;

    private EventHandler eventHandler;

    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private OnBufferingUpdateListener bufferingUpdateListener;
    private OnDownloadUpdateListener downloadUpdateListener;
    private OnSeekCompleteListener seekCompleteListener;
    private OnVideoSizeChangedListener videoSizeChangedListener;
    private OnErrorListener errorListener;
    private OnInfoListener infoListener;

    public interface OnInfoListener
    {
        boolean onInfo(MediaPlayer mp, int what, int extra);
    }

    public interface OnErrorListener
    {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnVideoSizeChangedListener
    {
        void onVideoSizeChanged(MediaPlayer mp, int width, int height);
    }

    public interface OnSeekCompleteListener
    {
        void onSeekComplete(MediaPlayer mp);
    }

    /**
     * Custom interface for extended notifications.
     */
    public interface OnDownloadUpdateListener
    {
        /**
         * Called to update status of the whole file download in streaming from HTTP server
         *
         * @param mp      the MediaPlayer the update pertains to
         * @param percent the percentage (0-100) of the file prefetched
         */
        void onDownloadUpdate(MediaPlayer mp, int percent);
    }

    public interface OnBufferingUpdateListener
    {
        void onBufferingUpdate(MediaPlayer mp, int percent);
    }

    public interface OnCompletionListener
    {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnPreparedListener
    {
        void onPrepared(MediaPlayer mp);
    }

    /**
     * This is written only by create(Context, Uri, LVSurfaceView). Until then, setVolume() does
     * nothing.
     */
    private static AudioManager audioManager = null;

    // Fields below are accessed by the native layer
    private int mListenerContext;
    /**
     * The native layer accesses these fields by name and type, so renaming them or changing their
     * type breaks that lookup.
     */
    private int mNativeContext;
    private int mNativeWindow = 0;
    private int mNativeTexture = 0;
    private int mNativeSurface = 0;

    private LVSurfaceView mVideoView;
    private Surface mSurface;

    private PowerManager.WakeLock wakeLock = null;
    private boolean screenOnWhilePlaying;
    private boolean playing;

    /** Display area accepted by {@link #changeDisplayMode(DisplayArea, int, int)}. */
    public enum DisplayArea
    {
        /**
         * This enum has no constants, so null is the only value a caller can pass.
         */
        ;
    }

    /** Stereoscopic 3D format. */
    public enum Stereo3DFormat
    {
        ;
    }

    /** Media information returned by {@link #getMediaInfo()}. */
    public enum MediaInfo2
    {
        ;
    }

    /**
     * Player without context, only used as a fallback by the create() methods.
     */
    private LVMediaPlayer()
    {
    }

    /**
     * Default constructor. Consider using one of the create() methods for synchronously instantiating a MediaPlayer from a URI or resource.
     * <p>
     * When done with the MediaPlayer, you should call {@link MediaPlayer#release()}, to free the resources. If not, resources may leak.
     * @param context the Context to use
     * @throws IllegalStateException Thrown if it fails to setup MediaPlayer objects.
     */
    public LVMediaPlayer(Context context) throws IllegalStateException
    {
        Log.i(TAG, "LVMediaplayer constructor");

        eventHandler = null;
        // Events go to the calling thread's Looper if it has one, otherwise to the main Looper.
        // Listeners therefore run on that thread.
        Looper looper;
        if ((looper = Looper.myLooper()) != null)
        {
            eventHandler = new EventHandler(this, looper);
        }
        else if ((looper = Looper.getMainLooper()) != null)
        {
            eventHandler = new EventHandler(this, looper);
        }

        /* Native setup requires a weak reference to our object.
         * It's easier to create it here than in C++.
         */
        native_setup(new WeakReference<LVMediaPlayer>(this));

        // native_setup() has run by this point, and each native call below acts on the native
        // player it created.
        if (!DeviceCapabilities.isMultithreadSupported())
        {
            /*
             * Disable multithread if the device doesn't support multithread;
             */
            forceMultithreadDecoding(false);
        }

        // A null context skips the application path, the unique identifier and device adaptation.
        // Only the hardware codec library name is still set.
        this.context = context;

        // Make sure that we set the /data/data/myapp/files path
        if (null != context)
        {
            File filesDir = context.getFilesDir();
            if (null != filesDir)
            {
                applicationPath = filesDir.getAbsolutePath();
                _setApplicationPath(applicationPath);
            }

            // The identifier is computed once here and kept in the field, so reset() can send the
            // same value again.
            uniqueIdentifier = getUniqueIdentifier(context);
            setUniqueIdentifier(uniqueIdentifier);

            // Apply default device adaptation
            applyDeviceAdaptation(context);
        }

        // Configure the name of the HW decoder library to use
        _setHwCodecsLibraryName("lib" + NativeLibrary.getLibraryName() + ".so");

        Log.i(TAG, "LVMediaplayer SDK version = " + getSdkVersion());
    }

    static private boolean nativeLoaded = false;

    /**
     * native_init() runs only if the library loaded. Otherwise every native method in this class
     * throws UnsatisfiedLinkError when called.
     */
    static
    {
        nativeLoaded = NativeLibrary.loadLibrary();

        if (true == nativeLoaded)
        {
            native_init();
        }
    }

    private native void _setVideoSurface();

    private native void setDataSource_2(String path, Map headers)
        throws IOException, IllegalArgumentException, IllegalStateException;

    /**
     * Makes a new MediaPlayer and sets it up to play the specified URI.
     *
     * @param context
     *            Context used to access the data
     * @param uri
     *            URI the data is fetched from
     * @return a new MediaPlayer configured and ready to play, or null in case of failure
     */
    public static LVMediaPlayer create(Context context, Uri uri)
    {
        Log.i(TAG, "create + ctx + uri");
        return create(context, uri, (LVSurfaceView) null);
    }

    /**
     * Makes a new MediaPlayer and sets it up to play the specified URI.
     *
     * @param context
     *            Context used to access the data
     * @param uri
     *            URI the data is fetched from
     * @param videoView
     *            view used to render video, may be null
     * @return a new MediaPlayer configured and ready to play, or null in case of failure
     */
    public static LVMediaPlayer create(Context context, Uri uri, LVSurfaceView videoView)
    {
        Log.i(TAG, "create + ctx + uri + surfaceholder");
        // audioManager is static. This create() overload sets it for every player in the process,
        // and setVolume() on any instance then uses it.
        audioManager = (AudioManager) (context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE));
        LVMediaPlayer mp = null;
        try
        {
            mp = new LVMediaPlayer(context);
            mp.setDataSource(context, uri);
            if (videoView != null)
            {
                mp.setVideoView(videoView);
            }
            mp.prepare();
            return mp;
        }
        catch (IOException e)
        {
            Log.d(TAG, "create failed 1:", e);
            // fall through
        }
        catch (IllegalArgumentException e)
        {
            Log.d(TAG, "create failed 2:", e);
            // fall through
        }
        catch (IllegalStateException e)
        {
            Log.d(TAG, "create failed 3:", e);
            // fall through
        }
        catch (java.lang.SecurityException e)
        {
            // The fallback passes a null context to the constructor, so no application path, unique
            // identifier or device adaptation is applied to this player.
            Log.d(TAG, "create failed 4:", e);
            // fall through
            try
            {
                mp = new LVMediaPlayer(null);
                mp.setDataSource(context, uri);
                if (videoView != null)
                {
                    mp.setVideoView(videoView);
                }
                mp.prepare();
                return mp;
            }
            catch (IOException ex)
            {
                Log.d(TAG, "create fallback failed 1:", ex);
                // fall through
            }
            catch (IllegalArgumentException ex)
            {
                Log.d(TAG, "create fallback failed 2:", ex);
                // fall through
            }
            catch (IllegalStateException ex)
            {
                Log.d(TAG, "create fallback failed 3:", ex);
                // fall through
            }
            catch (java.lang.SecurityException ex)
            {
                Log.d(TAG, "create fallback failed 4:", ex);
                // fall through
            }
        }

        if (mp != null)
            mp.release();
        return null;
    }

    private Context context = null;

    private String currentAudioTrack = null;

    /**
     * Makes a LVMediaPlayer and sets it up to play <var>resid</var> from the
     * named resource. The resid parameter is resource id of a file included
     * in res/raw/ folder (any file which is present in this folder can be a
     * source for a media player instance).
     *
     * @param context
     *            the Context to use
     * @param resid
     *            the raw resource id (<var>R.raw.<something></var>) for the
     *            resource to use as the data source
     * @return a LVMediaPlayer object, or null if creation failed
     */
    public static LVMediaPlayer create(Context context, int resid)
    {
        Log.i(TAG, "create + ctx + resID");
        LVMediaPlayer mp = null;
        try
        {
            AssetFileDescriptor afd = context.getResources().openRawResourceFd(resid);

            if (afd == null)
                return null;

            mp = new LVMediaPlayer(context);
            try
            {
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
            finally
            {
                // The descriptor is closed once setDataSource() has returned, before prepare() runs.
                afd.close();
            }
            mp.prepare();
            return mp;
        }
        catch (IOException e)
        {
            Log.d(TAG, "create failed 1:", e);
            // fall through
        }
        catch (IllegalArgumentException e)
        {
            Log.d(TAG, "create failed 2:", e);
            // fall through
        }
        catch (IllegalStateException e)
        {
            Log.d(TAG, "create failed 3:", e);
            // fall through
        }
        catch (java.lang.SecurityException e)
        {
            Log.d(TAG, "create failed 4:", e);
            // fall through
            try
            {
                AssetFileDescriptor afd = context.getResources().openRawResourceFd(resid);
                if (afd == null)
                    return null;

                mp = new LVMediaPlayer(null);
                try
                {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                finally
                {
                    afd.close();
                }
                mp.prepare();
                return mp;
            }
            catch (IOException ex)
            {
                Log.d(TAG, "create fallback failed 1:", ex);
                // fall through
            }
            catch (IllegalArgumentException ex)
            {
                Log.d(TAG, "create fallback failed 2:", ex);
                // fall through
            }
            catch (IllegalStateException ex)
            {
                Log.d(TAG, "create fallback failed 3:", ex);
                // fall through
            }
            catch (java.lang.SecurityException ex)
            {
                Log.d(TAG, "create fallback failed 4:", ex);
                // fall through
            }
        }

        if (mp != null)
            mp.release();
        return null;
    }

    private int subtitleFormat = -1;

    private String applicationPath = null;
    private String uniqueIdentifier = null; // Internal generated uniqueID

    public static String getSdkVersion()
    {
        String version;
        // Find out the SDK version
        version = _getSdkVersion();
        if (null != version)
        {
            version = version.trim();
        }

        return version;
    }

    public static String getUniqueIdentifier(Context context)
    {
        String uniqueIdentifier = null;
        // Get phone ID. This also needs permission set to READ_PHONE_STATE in
        // AndroidManifest.xml or can't retrieve the DeviceId

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        uniqueIdentifier = telephonyManager.getDeviceId();
        if (null != uniqueIdentifier)
        {
            Log.v(TAG, "uniqueID = " + uniqueIdentifier);
        }

        if (null == uniqueIdentifier)
        {
            if (Build.VERSION.SDK_INT >= 9) // if ANDROID API Level >= 9, we can
            {
                // use the Android ID of the device
                uniqueIdentifier = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (null != uniqueIdentifier)
                {
                    Log.v(TAG, "uniqueID = " + uniqueIdentifier);
                }
            }
        }
        // No IMEI is found: this is the case for many ANDROID tablets
        // -> MAC address of the Wi-Fi interface is used instead
        if (null == uniqueIdentifier)
        {
            boolean bWifiOn = false;
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (mConnectivityManager != null)
            {
                NetworkInfo mWiFiNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (mWiFiNetworkInfo != null && mWiFiNetworkInfo.getState() == NetworkInfo.State.CONNECTED)
                {
                    Log.d(TAG, "Wifi connection available");
                    bWifiOn = true;
                }
                else
                {
                    Log.d(TAG, "Wifi connection unavailable");
                }
            }
            if (true == bWifiOn)
            {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

                if (!wifiManager.isWifiEnabled())
                {
                    Log.v(TAG, "Wifi connection disabled");
                }
                else
                {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                    uniqueIdentifier = wifiInfo.getMacAddress();
                    if (null != uniqueIdentifier)
                    {
                        Log.v(TAG, "uniqueID = " + uniqueIdentifier);
                    }
                }
            }
        }

        // If we have a valid uniqueIdentifier, complete it to a length of 28 characters
        if (uniqueIdentifier != null)
        {
            // The native layer requires a uniqueIdentifier length of 28:
            // a 10-character prefix, zero padding, then the identifier
            int prefixLength = 10;
            int i;
            String subTag = "XYZ_SW_ID_";

            // The result is the 10-character prefix, zero padding, then the identifier, 28
            // characters in total. For example, a 15-character identifier gets 28 - (10 + 15) = 3
            // zeros: "XYZ_SW_ID_000" followed by the 15 characters. An identifier of 18 or more
            // characters is returned as found, with no prefix.
            if ((prefixLength + uniqueIdentifier.length()) < 28)
            {
                int toComplete = 28 - (prefixLength + uniqueIdentifier.length());
                for (i = 0; i < toComplete; i++)
                {
                    subTag = subTag + "0";
                }

                uniqueIdentifier = subTag + uniqueIdentifier;
                Log.v(TAG, "28 characters uniqueID = " + uniqueIdentifier);
            }
            else
            {
                Log.v(TAG, "Bad unique ID - nb characters >28");
            }
        }

        // This is reached only when the device ID, the Android ID and the Wi-Fi MAC address all
        // gave nothing. The Wi-Fi address is tried only while a Wi-Fi network is connected and
        // Wi-Fi is enabled.
        if (null == uniqueIdentifier)
        {
            Log.w(TAG, "Cannot generate Unique ID, try turning on Wifi");
            uniqueIdentifier = "XYZ_SW_ID_not_set";
        }

        return uniqueIdentifier;
    }

    /**
     * The three fields are joined with no separator. For example, RELEASE "4.0", INCREMENTAL "X1"
     * and SDK_INT 14 give "4.0X114".
     */
    private static String getOsSignature()
    {
        // I assume that the concatenation of the 3 fields below is enough to define a unique OS
        return new String(Build.VERSION.RELEASE + Build.VERSION.INCREMENTAL + Build.VERSION.SDK_INT);
    }

    /**
     * Returns 0 when the package cannot be found. isPlatformBenchmarkUpToDate() then still works,
     * because it compares the values as stored.
     */
    private static int getAppVersionCode(Context context)
    {
        String package_name = context.getPackageName();
        int versionCode = 0;
        try
        {
            versionCode = context.getPackageManager().getPackageInfo(package_name, 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return versionCode;
    }

    private int typicalBitrate = -1;
    private int maximumBitrate = -1;
    private int minimumBitrate = -1;
    private int swMaxBitrate = -1;
    private int hwMaxBitrate = -1;

    /**
     * The recommender is queried only while a value is still negative, so reset() passes the
     * player's context: a lookup that failed before is tried again.
     */
    private void applyDeviceAdaptation(Context context)
    {
        BitrateRecommender br = new BitrateRecommender();

        if (swMaxBitrate < 0)
        {
            swMaxBitrate = br.getRecommendedBitrate(context, false);
        }

        if (hwMaxBitrate < 0)
        {
            hwMaxBitrate = br.getRecommendedBitrate(context, true);
        }

        Log.v(TAG, "setDeviceAdaptation sw: " + swMaxBitrate + ", hw: " + hwMaxBitrate);
        _setDeviceAdaptationSwAndHWMaxBitrates(swMaxBitrate, hwMaxBitrate);

        // Set the maximum recommended bitrate (used only for adaptive streaming)
        int maxRecBitrate = Math.max(swMaxBitrate, hwMaxBitrate);
        Log.v(TAG, "setDeviceAdaptation:getRecommendedMaxBitrate : " + maxRecBitrate);

        // This overwrites any maximum set through setHttpStreamingMaximumBitrate(), so after
        // construction or reset() the maximum returns to the device recommendation. For example,
        // sw 800 and hw 1500 give maximumBitrate = 1500 * 1000 = 1500000. If neither value is
        // positive, the current maximum is kept.
        if (maxRecBitrate > 0)
        {
            maximumBitrate = maxRecBitrate;
            maximumBitrate *= 1000;
            applyBitrateLimits();
        }
    }

    /**
     * A value of -1 means the limit is unset and is neither sent nor used for clamping. The
     * typical bitrate is clamped into [minimum, maximum], and the maximum is checked first. For
     * example, with min 300000 and max 1000000, setting typical to 2000000 stores and sends
     * 1000000. If min is greater than max, an oversized typical value ends at max. Every set limit
     * is re-sent on each call, with the typical value last.
     */
    private void applyBitrateLimits()
    {
        // Make sure we respect bitrate limits
        if (typicalBitrate > maximumBitrate && maximumBitrate >= 0 && typicalBitrate >= 0)
        {
            typicalBitrate = maximumBitrate;
            _setHttpStreamingTypicalBitrate(typicalBitrate);
        }
        else if (typicalBitrate < minimumBitrate && minimumBitrate >= 0 && typicalBitrate >= 0)
        {
            typicalBitrate = minimumBitrate;
            _setHttpStreamingTypicalBitrate(typicalBitrate);
        }

        if (minimumBitrate >= 0)
        {
            _setHttpStreamingMinimumBitrate(minimumBitrate);
        }

        if (maximumBitrate >= 0)
        {
            _setHttpStreamingMaximumBitrate(maximumBitrate);
        }

        if (typicalBitrate >= 0)
        {
            _setHttpStreamingTypicalBitrate(typicalBitrate);
        }
    }

    /**
     * Parallel to subtitleCharsets: the language at index i is decoded with the charset at index
     * i. Both arrays have 58 entries. For example, index 43 pairs "ja-JP" with "MS932", and index
     * 56 pairs "zh-HANT" with "big5". A language added here needs its charset at the same index
     * there, or every later language maps to the wrong charset.
     */
    private final static String[] subtitleLanguages = {
        "Default - Unknown", "cs-CZ", "da-DK", "de-AT", "de-BE", "de-CH", "de-DE", "de-LI", "de-LU", "el-GR", "en-AU", "en-BE", "en-BW",
        "en-BZ", "en-CA", "en-GB", "en-HK", "en-IE", "en-IN", "en-JM", "en-MH", "en-MT", "en-NA", "en-NZ", "en-PH", "en-PK", "en-SG",
        "en-TT", "en-US", "en-US2", "en-VI", "en-ZA", "en-ZW", "es-ES", "es-US", "fr-BE", "fr-CA", "fr-CH", "fr-FR", "fr-LU", "fr-MC", "it-CH",
        "it-IT", "ja-JP", "ko-KR", "nb-NO", "nl-BE", "nl-NL", "pl-PL", "pt-BR", "pt-PT", "ru-RU", "sv-SE", "tr-TR", "zh-CN", "zh-HANS", "zh-HANT", "zh-TW"
    };
    private final static String[] subtitleCharsets = {
        "UTF-8", "Cp1252", "Cp1252", "Cp1252", "Cp1252", "Cp1252", "Cp1252", "Cp1252", "Cp1252", "Cp1252", "Cp1252", "Cp1252", "Cp1252",
        "Cp1252", "Cp1252", "Cp1252", "Cp1252", "Cp1252", "Cp1252", "Cp1252", "Cp1252", "Cp1252", "Cp1252", "Cp1252", "Cp1252", "Cp1252",
        "Cp1252", "Cp1252", "Cp1252", "Cp1252", "Cp1252", "Cp1252", "Cp1252", "Cp1252", "Cp1252", "Cp1252", "Cp1252", "Cp1252", "Cp1252",
        "Cp1252", "Cp1252", "Cp1252", "Cp1252", "MS932", "MS949", "Cp1252", "Cp1252", "Cp1252", "Cp1252", "Cp1252", "Cp1252", "Cp1252",
        "Cp1252", "Cp1252", "gb2312", "gb2312", "big5", "big5"
    };

    private static String ccChannelName = "CC_Chan";
    private static String defaultCharset = "Cp1252";
    private static String utf16Charset = "UTF-16LE";
    private static String utf8Charset = "UTF-8";
    /**
     * This field is static, so one value is shared by every player in the process. Both
     * setSubtitleTrack() and openSubtitleFile() overwrite it, and getSubtitle() reads it for
     * formats 0 and 1.
     */
    private static String subtitleCharset = defaultCharset; // Reset when a new subtitle file is opened
    private boolean released = false;

    /**
     * The screen is kept on only while a view is attached, screenOnWhilePlaying is true and the
     * player is marked as playing.
     */
    private void updateKeepScreenOn()
    {
        if (mVideoView != null && mVideoView.getHolder() != null)
        {
            mVideoView.getHolder().setKeepScreenOn(screenOnWhilePlaying && playing);
        }
    }

    /**
     * The wake lock changes only on a transition, so repeated calls with the same state are
     * harmless. Keep-screen-on is then recomputed from the new state.
     */
    private void setPlayingState(boolean state)
    {
        if (wakeLock != null)
        {
            if (state && !wakeLock.isHeld())
            {
                wakeLock.acquire();
            }
            else if (!state && wakeLock.isHeld())
            {
                wakeLock.release();
            }
        }
        playing = state;
        updateKeepScreenOn();
    }

    /**
     * Return the video width
     *
     * @return the width of the video.
     */
    @Override
    public int getVideoWidth()
    {
        return native_getVideoWidth();
    }

    /**
     * Return the video height
     *
     * @return the height of the video.
     */
    @Override
    public int getVideoHeight()
    {
        return native_getVideoHeight();
    }

    /**
     * For internal use only
     *
     * @return True if HW codecs are enabled, false otherwise
     */
    public native boolean isHWCodecsEnabled();

    public native void forceMultithreadDecoding(boolean enable);

    public native int decodeFrame(int timeoutSeconds) throws IllegalStateException;

    public Bitmap getFrameAt(int msec)
    {
        Bitmap bm;
        int video_width = this.native_getVideoWidth();
        int video_height = this.native_getVideoHeight();

        // If either dimension is 0 or less (no video, or size not yet known), null is returned and
        // no native call is made.
        if (video_width > 0 && video_height > 0)
        {
            bm = Bitmap.createBitmap(video_width, video_height, Bitmap.Config.RGB_565);
            // RGB_565 needs 2 bytes per pixel. For example, 320x240 needs 320 * 240 * 2 = 153600
            // bytes.
            ShortBuffer pixels = ByteBuffer.allocateDirect(video_width * video_height * 2).asShortBuffer();
            pixels.position(0);
            this.native_getFrameAt(pixels, video_width, video_height, msec);
            // copyPixelsFromBuffer() reads from the current position, so the buffer is rewound
            // after the native layer fills it.
            pixels.position(0);
            bm.copyPixelsFromBuffer(pixels);
        }
        else
        {
            Log.i(TAG, "getFrameAt: video width and/or height is null");
            bm = null;
        }
        return bm;
    }

    @Override
    public native int getCurrentPosition();

    /**
     * Returns the duration of the current media.
     * @return duration of the media in milliseconds.
     */
    @Override
    public native int getDuration();

    public int getHttpStreamingAlternateBitrate()
    {
        return _getHttpStreamingAlternateBitrate();
    }

    public int getHttpStreamingCurrentBitrate()
    {
        return _getHttpStreamingCurrentBitrate();
    }

    /**
     * Not implemented: always returns two zero values.
     */
    public int[] getHttpStreamingTimeShift()
    {
        int[] progressData = new int[2];
        progressData[1] = 0;
        progressData[0] = 0;

        return progressData;
    }

    /**
     * Returns ID3 meta data from the last HTTP Live streaming segment processed.
     *
     * @return the ID3 data, or null if there is none
     */
    public ByteBuffer getHttpStreamingMetadataId3() throws IllegalStateException
    {
        ByteBuffer outBuffer;
        int id3MetadataSize = _getHttpStreamingMetadataId3Size();
        // A size of 0 or less gives null. No buffer is allocated and the native layer is not read.
        if (id3MetadataSize <= 0)
        {
            outBuffer = null;
        }
        else
        {
            outBuffer = ByteBuffer.allocateDirect(id3MetadataSize);

            if (outBuffer != null)
            {
                _getHttpStreamingMetadataId3(outBuffer, id3MetadataSize);
            }
        }
        return outBuffer;
    }

    public boolean isHttpStreamingAlternateAudioOnly()
    {
        return _isHttpStreamingAlternateAudioOnly();
    }

    /**
     * Checks whether the MediaPlayer is looping or non-looping.
     *
     * @return true if the MediaPlayer is currently looping, false otherwise
     */
    @Override
    public native boolean isLooping();

    /**
     * Checks whether the MediaPlayer is playing.
     *
     * @return true if currently playing, false otherwise
     */
    @Override
    public native boolean isPlaying();

    /**
     * Opens an external subtitle file and selects its first track of type 1, if any.
     *
     * @param path path of the subtitle file
     */
    public void openSubtitleFile(String path) throws IllegalStateException, IOException
    {
        _openSubtitleFile(path);
        // The format and charset are reset before any track is chosen. If the file has no type 1
        // track, Cp1252 stays in effect until setSubtitleTrack() is called.
        subtitleFormat = -1;
        subtitleCharset = defaultCharset;
        LVSubtitleTrack[] subtitleTracks = getSubtitleTracks();
        if (subtitleTracks != null && subtitleTracks.length > 0)
        {
            for (int i = 0; i < subtitleTracks.length; i++)
            {
                if (1 == subtitleTracks[i].getSubtitleType())
                {
                    setSubtitleTrack(subtitleTracks[i].getName(), 1);
                    return;
                }
            }
        }
    }

    public void closeSubtitleFile() throws IllegalStateException
    {
        _closeSubtitleFile();
    }

    /**
     * Seeks to specified time position.
     *
     * @param msec
     *            the offset in milliseconds from the start to seek to
     */
    @Override
    public native void seekTo(int msec) throws IllegalStateException;

    public void set3DDepth(int depth) throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException();
    }

    public void set3DFormat(Stereo3DFormat format) throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Sets the audio stream type for this MediaPlayer. See {@link AudioManager}
     * for a list of stream types.
     *
     * @param streamtype
     *            the audio stream type
     * @see android.media.AudioManager
     */
    @Override
    public native void setAudioStreamType(int streamtype);

    /**
     * Sets the audio track.
     *
     * @param trackName
     * @return error code: 0 if OK, -1 if the track is null or already selected
     */
    public int setAudioTrack(String trackName)
    {
        int errorCode = -1;

        Log.v(TAG, "LVMediaPlayer::setAudioTrack START, trackName = " + trackName);

        // Returns -1 without a native call when the name is null or is already the current track.
        // reset() clears currentAudioTrack, so the same name can be selected again after reset().
        if (null != trackName && !trackName.equals(currentAudioTrack))
        {
            errorCode = _setAudioTrack(trackName);
            if (0 == errorCode)
            {
                currentAudioTrack = trackName;
                Log.v(TAG, "LVMediaPlayer::setAudioTrack mCurrentAudioTrack=" + currentAudioTrack);
            }
        }

        Log.v(TAG, "LVMediaPlayer::setAudioTrack END, errorCode=" + errorCode);

        return errorCode;
    }

    public void setCookie(String cookie)
    {
        _setCookie(cookie);
    }

    public void setDRMCustomData(String drmCustomData)
    {
        _setDRMCustomData(drmCustomData);
    }

    public void setDRMLicenseAcquisitionURL(String drmLicenseURL)
    {
        _setDRMLicenseAcquisitionURL(drmLicenseURL);
    }

    public void triggerDRMLicense(ShortBuffer buffer)
    {
        _triggerDRMLicense(buffer);
    }

    /**
     * Returns the DRM information of the current media.
     *
     * @return the DRM information, or null if it could not be retrieved
     */
    public DRMInfos getDRMInfos() throws IllegalStateException
    {
        DRMInfos drmInfos = new DRMInfos(false, false, true, false, 0, 0L, 0, 0, false, null, null, null, null, null);
        Log.v(TAG, "getDRMInfos");
        // The object is handed to the native layer. A false return gives null rather than the
        // default values it was built with.
        return !_getDRMInfos(drmInfos) ? null : drmInfos;
    }

    public String getDRMLicenseAcquisitionURL() throws UnsupportedEncodingException
    {
        // trim() also removes trailing NUL and other control characters up to U+0020. replace()
        // then removes any carriage returns left inside the string.
        return new String(_getDRMLicenseAcquisitionURL(), "UTF-8").trim().replace("\r", "");
    }

    public String getDRMProvisionningURL() throws UnsupportedEncodingException
    {
        return new String(_getDRMProvisionningURL(), "UTF-8").trim().replace("\r", "");
    }

    @Override
    public native void setDataSource(FileDescriptor fd, long offset, long length) throws IOException, IllegalArgumentException,
    IllegalStateException;

    /**
     * Sets the data source as a content Uri.
     *
     * @param context
     *            the Context to use when resolving the Uri
     * @param uri
     *            the Content URI of the data you want to play
     * @throws IllegalStateException
     *             if it is called in an invalid state
     */
    @Override
    public void setDataSource( Context context, Uri uri) throws IOException, IllegalArgumentException, SecurityException,
    IllegalStateException
    {
        setDataSource(context, uri, null);
    }

    /**
     * Sets the data source as a content Uri.
     *
     * @param context
     *            the Context to use when resolving the Uri
     * @param uri
     *            the Content URI of the data you want to play
     * @param headers
     *            not used
     * @throws IllegalStateException
     *             if it is called in an invalid state
     */
    @Override
    public void setDataSource(Context context, Uri uri, Map headers) throws IOException, IllegalArgumentException, SecurityException,
    IllegalStateException
    {
        // A null scheme or "file" is played from the path. Any other scheme except "http"
        // (including "https" and "content") is first opened through the ContentResolver. If that
        // throws, the URI string goes to the native layer.
        String scheme = uri.getScheme();
        if (scheme == null || scheme.equals("file"))
        {
            setDataSource(uri.getPath());
            return;
        }
        else if (!scheme.equals("http")) // Let's try to open client side
        {
            AssetFileDescriptor fd = null;
            try
            {
                ContentResolver resolver = context.getContentResolver();
                fd = resolver.openAssetFileDescriptor(uri, "r");
                // If the resolver returns no descriptor, this returns without setting any data
                // source and without trying the server side.
                if (fd == null)
                {
                    return;
                }
                // A "table of content" file may report an invalid
                // content length, which tells us not to trust the value.
                // Just pass the FileDescriptor.
                if (fd.getDeclaredLength() < 0)
                {
                    setDataSource(fd.getFileDescriptor());
                }
                else
                {
                    setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getDeclaredLength());
                }
                return;
            }
            catch (SecurityException ignored)
            {
                ignored.printStackTrace();
            }
            catch (IOException ignored)
            {
                ignored.printStackTrace();
            }
            finally
            {
                // The descriptor is closed in every case, after the native setDataSource() has
                // returned.
                if (fd != null)
                {
                    fd.close();
                }
            }
        }

        Log.d(TAG, "Couldn't open file on client side, trying server side");
        setDataSource(uri.toString());
    }

    /**
     * Sets the data source (file-path or http URL) to use.
     *
     * @param path
     *            the path of the file, or the http URL
     */
    @Override
    public native void setDataSource(String path) throws IOException, IllegalArgumentException, IllegalStateException;

    /**
     * Sets the data source as a file descriptor.
     *
     * @param fd
     *            the FileDescriptor for the file you want to play
     */
    @Override
    public void setDataSource(FileDescriptor fd) throws IOException, IllegalArgumentException, IllegalStateException
    {
        // intentionally less than LONG_MAX
        setDataSource(fd, 0, 0x7ffffffffffffffL);
    }

    public void setHttpAuthentication(String user, String password)
    {
        _setHttpAuthentication(user, password);
    }

    public void setHttpCustomHeader(String customHeader)
    {
        _setHttpCustomHeader(customHeader);
    }

    /**
     * Enable/Disable HLS event playlist.
     *
     * @param enable
     * @throws IllegalStateException
     */
    public native void setHttpStreamingEventPlaylistEnabled(boolean enable) throws IllegalStateException;

    /**
     * Sets maximum bitrate for HTTP/HLS streaming.
     *
     * @param rate
     */
    public void setHttpStreamingMaximumBitrate(int rate)
    {
        // The value is stored even while the player is unprepared, and it is re-applied together
        // with the other limits on every later limit change.
        this.maximumBitrate = rate;
        applyBitrateLimits();
    }

    /**
     * Enables/Disables ID3 meta data live retrieval in the HTTP live streaming engine.
     *
     * @param enable
     * @throws IllegalStateException
     */
    public native void setHttpStreamingMetadataId3Enabled(boolean enable) throws IllegalStateException;

    /**
     * Sets minimum bitrate for HTTP/HLS streaming.
     *
     * @param rate
     */
    public void setHttpStreamingMinimumBitrate(int rate)
    {
        this.minimumBitrate = rate;
        applyBitrateLimits();
    }

    /**
     * Sets typical bitrate for HTTP/HLS streaming.
     *
     * @param rate
     */
    public void setHttpStreamingTypicalBitrate(int rate)
    {
        this.typicalBitrate = rate;
        applyBitrateLimits();
    }

    /**
     * Sets the player to be looping or non-looping.
     *
     * @param looping
     *            whether to loop or not
     */
    @Override
    public native void setLooping(boolean looping);

    protected void setNetworkEmulator(int emuNumber)
    {
        _setNetworkEmulator(emuNumber);
    }

    /**
     * Register a callback to be invoked when the media source is ready
     * for playback.
     *
     * @param listener the callback that will be run
     */
    public void setOnPreparedListener(OnPreparedListener listener)
    {
        this.preparedListener = listener;
    }

    /**
     * Register a callback to be invoked when the end of a media source
     * has been reached during playback.
     *
     * @param listener the callback that will be run
     */
    public void setOnCompletionListener(OnCompletionListener listener)
    {
        this.completionListener = listener;
    }

    /**
     * Register a callback to be invoked when the status of a network
     * stream's buffer has changed.
     *
     * @param listener the callback that will be run.
     */
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener)
    {
        this.bufferingUpdateListener = listener;
    }

    /**
     * Register a callback to be invoked when the status of a network
     * stream's file full content download has changed.
     *
     * @param listener the callback that will be run.
     */
    public void setOnDownloadUpdateListener(OnDownloadUpdateListener listener)
    {
        this.downloadUpdateListener = listener;
    }

    /**
     * Register a callback to be invoked when an error has happened.
     *
     * @param listener the callback that will be run
     */
    public void setOnErrorListener(OnErrorListener listener)
    {
        this.errorListener = listener;
    }

    /**
     * Register a callback to be invoked when an info/warning is available.
     *
     * @param listener the callback that will be run
     */
    public void setOnInfoListener(OnInfoListener listener)
    {
        this.infoListener = listener;
    }

    /**
     * Register a callback to be invoked when a seek operation has been
     * completed.
     *
     * @param listener the callback that will be run
     */
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener)
    {
        this.seekCompleteListener = listener;
    }

    /**
     * Register a callback to be invoked when the video size is
     * known or updated.
     *
     * @param listener the callback that will be run
     */
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener)
    {
        this.videoSizeChangedListener = listener;
    }

    /**
     * Sets the playback speed.
     * @param speed Playback speed
     */
    public void setPlaybackSpeed(String speed)
    {
        Log.d(TAG, "setPlaybackSpeed: " + speed);
        native_setPlaybackSpeed(speed);
    }

    public void setProxyPort(int port)
    {
        _setProxyPort(port);
    }

    public void setProxyType(int type)
    {
        _setProxyType(type);
    }

    public void setProxyUrl(String url)
    {
        _setProxyUrl(url);
    }

    /**
     * Set SSL authority certificate.
     *
     * @param data
     * @param format one of the CERTIFICATE_TYPE_* values
     */
    public void setSSLCACert(String data, int format)
    {
        _setSSLCACert(data, format);
    }

    /**
     * Set SSL client certificate and private key.
     *
     * @param certData
     * @param certDataFormat one of the CERTIFICATE_TYPE_* values
     * @param keyData
     * @param keyDataFormat one of the CERTIFICATE_TYPE_* values
     */
    public void setSSLClientCert(String certData, int certDataFormat, String keyData, int keyDataFormat)
    {
        _setSSLClientCert(certData, certDataFormat, keyData, keyDataFormat);
    }

    /**
     * Control whether we should use the attached video view's SurfaceHolder to keep the
     * screen on while video playback is occurring.
     *
     * @param screenOn Supply true to keep the screen on, false to allow it to turn off.
     */
    @Override
    public void setScreenOnWhilePlaying(boolean screenOn)
    {
        if (screenOnWhilePlaying != screenOn)
        {
            screenOnWhilePlaying = screenOn;
            updateKeepScreenOn();
        }
    }

    /**
     * Sets the subtitle track and the charset used to decode its text.
     *
     * @param trackName
     * @param type
     * @return error code: 0 if OK
     */
    public int setSubtitleTrack(String trackName, int type)
    {
        // The charset is updated only when the native call returns 0. A rejected track leaves the
        // previous charset in place.
        int res = _setSubtitleTrack(trackName, type);

        if (res == 0)
        {
            // For type 1, the track name is a language tag matched case-insensitively against
            // subtitleLanguages. A null name or an unlisted language falls back to Cp1252.
            if (type == 1) // Charset depends on the track language
            {
                subtitleCharset = defaultCharset;
                if (null != trackName)
                {
                    for (int i = 0; i < subtitleLanguages.length; i++)
                    {
                        if (subtitleLanguages[i].toLowerCase(Locale.getDefault()).equals(trackName.toLowerCase(Locale.getDefault())))
                        {
                            subtitleCharset = subtitleCharsets[i];
                            break;
                        }
                    }
                }
            }
            else if (type == 2)
            {
                subtitleCharset = utf16Charset;
            }
            else if (type == 3)
            {
                subtitleCharset = utf8Charset;
            }
            else
            {
                subtitleCharset = defaultCharset;
            }
        }
        return res;
    }

    public void setSubtitleVisibility(boolean show)throws IllegalStateException
    {
        _setSubtitleVisibility(show);
    }

    public void setUniqueIdentifier(String uniqueID)
    {
        _setVerimatrixUniqueIdentifier(uniqueID);
    }

    public void setUserAgent(String userAgent)
    {
        _setUserAgent(userAgent);
    }

    public void setVerimatrixBootAddress(String address)
    {
        _setVerimatrixBootAddress(address);
    }

    public void setVerimatrixCompanyName(String companyName)
    {
        _setVerimatrixCompanyName(companyName);
    }

    /**
     * Use video view to connect the MediaPlayer to provide a video target.
     *
     * @param videoView the view to render the video to, or null to detach
     */
    public void setVideoView(LVSurfaceView videoView)
    {
        Log.v(TAG, "setVideoView - videoView: " + videoView);
        mVideoView = videoView;
        if (mVideoView != null)
        {
            mSurface = mVideoView.getHolder().getSurface();
        }
        else
        {
            mSurface = null;
        }
        // _setVideoSurface() takes no argument and reads mSurface, so the field must be assigned
        // first. Passing null detaches the surface.
        _setVideoSurface();
        updateKeepScreenOn();
    }

    /**
     * Sets the music stream volume to the average of both values (0 to 1) as a share of its maximum.
     * Has no effect unless the player was made with {@link #create(Context, Uri, LVSurfaceView)}.
     *
     * @param leftVolume  left volume
     * @param rightVolume right volume
     */
    @Override
    public void setVolume(float leftVolume, float rightVolume)
    {
        // This changes the system STREAM_MUSIC volume through AudioManager, not a per-player
        // volume, so it affects all music playback on the device.
        if (audioManager != null)
        {
            int volume = (int) ((leftVolume + rightVolume) / 2 * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_PLAY_SOUND);
        }
    }

    /**
     * Sets the Wake Mode for the media player. The wake lock is held while playing.
     * <br />
     * You must declare a corresponding WAKE_LOCK permission.
     *
     * @param context - Context to use when changing system services.
     * @param mode    - PowerManager wake lock flags; ON_AFTER_RELEASE is always added.
     */
    @Override
    public void setWakeMode(Context context, int mode)
    {
        // A held lock is released before it is replaced. The new lock is then acquired, so
        // changing the mode during playback keeps the device awake.
        boolean isHeld = false;

        if (wakeLock != null)
        {
            if (wakeLock.isHeld())
            {
                isHeld = true;
                wakeLock.release();
            }
            wakeLock = null;
        }

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.ON_AFTER_RELEASE | mode, LVMediaPlayer.class.getName());
        // Because the lock is not reference counted, one release() undoes any number of acquire()
        // calls. setPlayingState() also checks isHeld() before each change.
        wakeLock.setReferenceCounted(false);
        if (isHeld)
        {
            wakeLock.acquire();
        }
    }

    /**
     * Starts or resumes playback.
     */
    @Override
    public void start() throws IllegalStateException
    {
        Log.i(TAG, "start");
        setPlayingState(true);
        _start();
    }

    public void startAt(double startTime) throws IllegalStateException
    {
        Log.i(TAG, "startAt");
        setPlayingState(true);
        _startAt(startTime);
    }

    /**
     * Stops playback.
     */
    @Override
    public void stop() throws IllegalStateException
    {
        setPlayingState(false);
        _stop();
    }

    /**
     * Pauses playback. Call start() to resume.
     */
    @Override
    public void pause() throws IllegalStateException
    {
        setPlayingState(false);
        _pause();
    }

    /**
     * Prepares the player for playback, synchronously. Runs the platform benchmark
     * first if it is not up to date.
     */
    @Override
    public void prepare() throws IOException, IllegalStateException
    {
        // The benchmark runs synchronously on the calling thread before _prepare(). A failed
        // benchmark is reported but does not stop preparation.
        if (context != null && !isPlatformBenchmarkUpToDate(context))
        {
            Log.d(TAG, "prepare - benchmark is not up-to-date, we must run it first");
            // These info messages are queued to the handler's Looper. If prepare() runs on that
            // same thread, STARTED and DONE/FAIL are delivered only after prepare() returns.
            eventHandler.sendMessage(Message.obtain(eventHandler, MEDIA_INFO, MEDIA_INFO_BENCHMARK, MEDIA_INFO_BENCHMARK_STARTED));
            if (true == runPlatformBenchmark(context, false))
            {
                eventHandler.sendMessage(Message.obtain(eventHandler, MEDIA_INFO, MEDIA_INFO_BENCHMARK, MEDIA_INFO_BENCHMARK_DONE));
            }
            else
            {
                eventHandler.sendMessage(Message.obtain(eventHandler, MEDIA_INFO, MEDIA_INFO_BENCHMARK, MEDIA_INFO_BENCHMARK_FAIL));
            }
            Log.d(TAG, "prepare - benchmark done");
        }
        _prepare();
    }

    /**
     * Prepares the player for playback, asynchronously. If the platform benchmark is not
     * up to date, it is run in the background first.
     */
    @Override
    public void prepareAsync() throws IllegalStateException
    {
        // When the benchmark is out of date, this returns without starting preparation.
        // _prepareAsync() is called later from BenchmarkTask.onPostExecute(), and only if the
        // player has not been released by then.
        if (context != null && !isPlatformBenchmarkUpToDate(context))
        {
            Log.d(TAG, "prepareAsync - benchmark is not up-to-date, we must run it first");
            // AsyncTask.execute() must be called from the UI thread, so this branch has that
            // requirement too.
            new BenchmarkTask(context).execute(new Void[0]);
        }
        else
        {
            _prepareAsync();
        }
    }

    /**
     * Releases resources associated with this MediaPlayer object.
     */
    @Override
    public void release()
    {
        setPlayingState(false);
        // This runs while mVideoView is still set, so keep-screen-on is cleared on the holder
        // before the view is dropped.
        updateKeepScreenOn();
        // With the listeners cleared, events still queued after release reach no callback.
        preparedListener = null;
        bufferingUpdateListener = null;
        downloadUpdateListener = null;
        completionListener = null;
        seekCompleteListener = null;
        errorListener = null;
        infoListener = null;
        videoSizeChangedListener = null;
        mVideoView = null;
        // BenchmarkTask reads this flag to avoid calling _prepareAsync() after release.
        released = true;
        _release();
    }

    /**
     * Resets the MediaPlayer to its uninitialized state. After calling
     * this method, you will have to initialize it again by setting the
     * data source and calling prepare().
     */
    @Override
    public void reset()
    {
        setPlayingState(false);
        // After this, setAudioTrack() no longer treats the previous track name as already
        // selected.
        currentAudioTrack = null;
        _reset();
        // This drops events queued before the reset, so listeners do not see stale prepared,
        // completion or error events.
        eventHandler.removeCallbacksAndMessages(null);

        // Make sure that we set the /data/data/myapp/files path
        if (null != applicationPath)
        {
            _setApplicationPath(applicationPath);
        }

        // Make sure that we set the unique identifier
        if (null != uniqueIdentifier)
        {
            setUniqueIdentifier(uniqueIdentifier);
        }

        // Make sure that we call _setHwCodecsLibraryName();
        _setHwCodecsLibraryName("lib" + NativeLibrary.getLibraryName() + ".so");

        if (!DeviceCapabilities.isMultithreadSupported())
        {
            /*
             * Disable multithread if the device doesn't support multithread;
             */
            forceMultithreadDecoding(false);
        }

        // This re-sends the stored limits and resets the maximum bitrate to the device
        // recommendation. Minimum and typical bitrates set by the caller are kept and sent again.
        // A null context skips it, as in the constructor.
        if (context != null)
            applyDeviceAdaptation(context);
    }

    @Override
    protected void finalize()
    {
        Log.v(TAG, "finalize - START");
        released = true;
        native_finalize();
        Log.v(TAG, "finalize - STOP");
        super.finalize();
    }

    /**
     * Verify if it is possible to enable Video Experience HD mode.
     * @return true if Video Experience HD can be enabled, false otherwise
     * @throws IllegalStateException if it is called in an invalid state
     * @throws UnsupportedOperationException
     *             in case this method is not implemented.
     */
    public boolean canVideoExperienceBeEnabled() throws IllegalStateException, UnsupportedOperationException
    {
        return _canVideoExperienceBeEnabled();
    }

    /**
     * Changes media Display mode
     * @param displayMode one of these:
     * <ul>
     * <li>DISPLAY_MODE_FIT</li>
     * <li>DISPLAY_MODE_STRETCH</li>
     * <li>DISPLAY_MODE_CROP</li>
     * </ul>
     **/
    public void changeDisplayMode(int displayMode)
    {
        _changeDisplayMode(displayMode);
    }

    /** Not supported. */
    public int[] changeDisplayMode(DisplayArea displayMode, int dppXOffset, int ui16Zoom) throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException();
    }

    /** Not supported. */
    public MediaInfo2 getMediaInfo() throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Gets the current closed captions text.
     *
     * @return the LVSubtitle containing the subtitle text.
     */
    public LVSubtitle getSubtitle() throws UnsupportedEncodingException
    {
        LVSubtitle subtitle = new LVSubtitle(" --- TEST new LVSubtitle ---");

        _getSubtitle(subtitle);

        subtitleFormat = subtitle.getFormat();

        int iUseDefault = 1;
        switch (subtitleFormat)
        {
        case 0:
        case 1:
            // Formats 0 and 1 are decoded with the charset that the selected track chose. Formats
            // 2 and 3 ignore it and use a fixed encoding.
            if (subtitleCharset.equals("UTF-8"))
            {
                // This check relies on the platform default charset being UTF-8. An invalid
                // sequence decodes to U+FFFD, which re-encodes to 3 bytes. For example, the single
                // byte 0xE9 becomes 3 bytes, the lengths differ, and the text is decoded as
                // Cp1252.
                String txt = new String(subtitle.getRAWText(), "UTF-8");
                // The data is not valid UTF-8: decode it as Cp1252 instead
                if (txt.getBytes().length != subtitle.getRAWText().length)
                {
                    iUseDefault = 0;
                }
            }
            if (0 != iUseDefault)
            {
                subtitle.setText(subtitle.getRAWText(), subtitleCharset);
                break;
            }
            subtitle.setText(subtitle.getRAWText(), "Cp1252");
            break;
        case 2:        // UTF-8 text
            subtitle.setText(subtitle.getRAWText(), "UTF-8");
            break;
        case 3:        // UTF-16LE text
            subtitle.setText(subtitle.getRAWText(), "UTF-16LE");
            break;
        default:
            subtitle.setText(subtitle.getRAWText(), "unicode");
            break;
        }
        Log.v(TAG, "--- getSubtitle() : str=" + subtitle.getText());

        return subtitle;
    }

    /**
     * Returns a list of available audio tracks.
     *
     * @return LVAudioTrack array
     */
    public LVAudioTrack[] getAudioTracks()
    {
        LVAudioTrack[] audioTracks = (LVAudioTrack[]) _getAudioTracks();

        if (audioTracks == null)
        {
            Log.v(TAG, "LVMediaPlayer::getAudioTracks : returned audioTracks is NULL");
        }
        return audioTracks;
    }

    /**
     * Returns a list of available subtitle tracks.
     *
     * @return LVSubtitleTrack array
     */
    public LVSubtitleTrack[] getSubtitleTracks()
    {
        return (LVSubtitleTrack[]) _getSubtitleTracks();
    }

    /** Get Video Experience HD mode
     * @return Video Experience HD Mode:
     * <ul>
     * <li>VIDEO_EXPERIENCE_OFF if Video Experience HD is not enabled</li>
     * <li>VIDEO_EXPERIENCE_HD (1) if Video Experience HD is enabled</li>
     * <li>VIDEO_EXPERIENCE_SIDE_BY_SIDE (2) if Video Experience HD is enabled in side by side mode</li>
     * </ul>
     * @throws UnsupportedOperationException
     *             in case this method is not implemented.
     * @throws IllegalStateException if the player is in error state
     */
    public int getVideoExperienceMode() throws IllegalStateException, UnsupportedOperationException
    {
        int videoExperienceMode = VIDEO_EXPERIENCE_OFF;
        videoExperienceMode = _getVideoExperienceMode();
        return videoExperienceMode;
    }

    /** Sets/Unsets the media to be rendered with Video Experience HD mode.
     * @param videoExperienceMode one of the following modes:
     * <ul>
     * <li>VIDEO_EXPERIENCE_OFF to set media in Video Experience HD off mode</li>
     * <li>VIDEO_EXPERIENCE_HD to set media in Video Experience HD mode</li>
     * <li>VIDEO_EXPERIENCE_SIDE_BY_SIDE to set media in Video Experience HD Side by Side mode</li>
     * </ul>
     * Other values are logged and ignored.
     * @throws UnsupportedOperationException
     *             in case this method is not implemented.
     */
    public void setVideoExperienceMode(int videoExperienceMode) throws UnsupportedOperationException
    {
        if ((videoExperienceMode != VIDEO_EXPERIENCE_OFF) && (videoExperienceMode != VIDEO_EXPERIENCE_HD) &&
            (videoExperienceMode != VIDEO_EXPERIENCE_SIDE_BY_SIDE))
        {
            Log.e(TAG, "setVideoExperienceMode - Invalid parameter");
        }
        else
        {
            _setVideoExperienceMode(videoExperienceMode);
        }
    }

    /** Sets the strength of Video Experience HD.
     * @param config the strength, 0 to 100
     * @throws UnsupportedOperationException
     *             in case this method is not implemented.
     */
    public void setVideoExperienceConfig(int config) throws UnsupportedOperationException
    {
        _setVideoExperienceConfig(config);
    }

    public String getDRMDeregistrationCode() throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException();
    }

    public String getDRMRegistrationCode() throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException();
    }

    public Stereo3DFormat get3DStatus() throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException();
    }

    private native void _release();
    private native void _reset();
    private static final native void native_init();
    private native void _setApplicationPath(String path) throws IllegalStateException;
    private final native void native_setup(Object mediaplayerThis) throws IllegalStateException;
    private native void _setHwCodecsLibraryName(String name);

    /**
     * Runs the platform benchmark, writing the results in the given directory.
     *
     * @param libraryName name of the native codecs library
     * @param path directory where the benchmark results are written
     * @return true if no error happened, false otherwise
     */
    private static native boolean _runPlatformBenchmark(String libraryName, String path, int displayWidth, int displayHeight);

    /**
     * May return null. getSdkVersion() passes null through untrimmed.
     */
    private static native String _getSdkVersion();
    private native void _setDeviceAdaptationSwAndHWMaxBitrates(int swMaxBitrate, int hwMaxBitrate);

    /**
     * Unique identifier is used for all security mechanism implementation.
     *
     * @param uniqueID
     */
    private native void _setVerimatrixUniqueIdentifier(String uniqueID) throws IllegalStateException;

    private native void _setVerimatrixBootAddress(String address) throws IllegalStateException;
    private native void _setVerimatrixCompanyName(String companyName) throws IllegalStateException;
    private native void _setVideoExperienceConfig(int config) throws UnsupportedOperationException;
    private native boolean _isVideoExperienceAutomaticMode() throws IllegalStateException, UnsupportedOperationException;
    private native void _changeDisplayMode(int displayMode);
    private native void _startAt(double startTime) throws IllegalStateException;
    private native void _start() throws IllegalStateException;
    private native void _stop() throws IllegalStateException;
    private native void _setUserAgent(String userAgent);
    private native int _setSubtitleTrack(String trackName, int type) throws IllegalStateException, UnsupportedOperationException;
    private native void _setSubtitleVisibility(boolean show) throws IllegalStateException;
    private native void _setSSLCACert(String data, int format) throws IllegalStateException;
    private native void _setSSLClientCert(String certData, int certDataFormat, String keyData, int keyDataFormat) throws IllegalStateException;
    private native void _setProxyUrl(String url);
    private native void _setProxyType(int type);
    private native void _setProxyPort(int port);
    private native void _setHttpAuthentication(String user, String password) throws IllegalStateException;
    private native void _setHttpCustomHeader(String customHeader) throws IllegalStateException;
    private native void _setCookie(String cookie);
    private native void _prepareAsync() throws IllegalStateException;
    private native void _prepare() throws IOException, IllegalStateException;
    private native void _pause() throws IllegalStateException;
    private native void _openSubtitleFile(String path) throws IllegalStateException, IOException;
    private native boolean _canVideoExperienceBeEnabled() throws IllegalStateException, UnsupportedOperationException;
    private native Object[] _getAudioTracks() throws IllegalStateException;
    private native Object[] _getSubtitleTracks() throws IllegalStateException, UnsupportedOperationException;
    private native int _getVideoExperienceMode() throws IllegalStateException, UnsupportedOperationException;
    private native void _setVideoExperienceMode(int videoExperienceMode) throws IllegalStateException, UnsupportedOperationException;
    private native int _getHttpStreamingCurrentBitrate();
    private native int _getHttpStreamingAlternateBitrate();
    private native int[] _getHttpStreamingTimeShift();
    private native int _getHttpStreamingMetadataId3Size() throws IllegalStateException;
    private native void _getHttpStreamingMetadataId3(Buffer myBufferId3, int mySize) throws IllegalStateException;
    private native boolean _isHttpStreamingAlternateAudioOnly();
    private native void _setHttpStreamingMinimumBitrate(int rate);
    private native void _setHttpStreamingTypicalBitrate(int rate);
    private native void _setHttpStreamingMaximumBitrate(int rate);
    private native boolean _getDRMInfos(Object drmInfos);
    private native int _setAudioTrack(String trackName) throws IllegalStateException, UnsupportedOperationException;
    private native boolean _getFlagEnabled(int infoID);
    private native byte[] _getDRMLicenseAcquisitionURL() throws IllegalStateException;
    private native byte[] _getDRMProvisionningURL() throws IllegalStateException;
    private native void _setDRMLicenseAcquisitionURL(String drmLicenseURL) throws IllegalStateException;
    private native void _triggerDRMLicense(Buffer byteBuffer) throws IllegalStateException;
    private native void _setDRMCustomData(String drmCustomData) throws IllegalStateException;
    private native void _closeSubtitleFile() throws IllegalStateException;
    private native boolean _getSubtitle(Object subt) throws IllegalStateException;
    private native void _setNetworkEmulator(int emuNumber);
    private final native void native_setPlaybackSpeed(String speed);
    private native void native_getFrameAt(final Buffer frame, final int width, final int height, final int frame_num) throws IllegalStateException;
    private native int native_getVideoHeight();
    private native int native_getVideoWidth();
    private final native void native_finalize();

    /**
     * Called by the native layer to post an event; it is forwarded to the
     * event handler of the player referenced by <var>mediaplayer_ref</var>.
     */
    @SuppressWarnings("unused")
    private static void postEventFromNative(Object mediaplayer_ref, int what, int arg1, int arg2, Object obj)
    {
        // This is called only from the native layer, so its name and parameter types must stay as
        // they are. Messages are delivered on the handler's thread, not the native caller's
        // thread.
        Log.v("LVMP", "postEventFromNative START");
        // The native layer holds only a weak reference, so this player can still be collected.
        // Events that arrive after collection are dropped here.
        LVMediaPlayer mp = (LVMediaPlayer) ((WeakReference) mediaplayer_ref).get();
        if (mp == null)
        {
            Log.v("LVMP", "postEventFromNative, mp = null");
            return;
        }

        if (mp.eventHandler != null)
        {
            Log.v("LVMP", "postEventFromNative extract message");
            Message m = mp.eventHandler.obtainMessage(what, arg1, arg2, obj);
            mp.eventHandler.sendMessage(m);
        }
        Log.v("LVMP", "postEventFromNative END");
    }

    private final class EventHandler extends Handler
    {
        private LVMediaPlayer player;

        public EventHandler(LVMediaPlayer player, Looper looper)
        {
            super(looper);
            this.player = player;
        }

        @Override
        public final void handleMessage(Message msg)
        {
            Log.v(TAG, "EventHandler.handleMessage " + msg.what);
            // A zero native context means no native player exists. Every queued event is then
            // dropped, including the benchmark info messages.
            if (player.mNativeContext == 0)
            {
                Log.w(TAG, "MediaPlayer went away with unhandled events");
                return;
            }
            switch (msg.what)
            {
            case MEDIA_PREPARED:
                if (LVMediaPlayer.this.preparedListener != null)
                    LVMediaPlayer.this.preparedListener.onPrepared(player);
                return;

            // The completion listener runs before the playing state is cleared.
            case MEDIA_PLAYBACK_COMPLETE:
                if (LVMediaPlayer.this.completionListener != null)
                    LVMediaPlayer.this.completionListener.onCompletion(player);
                setPlayingState(false);
                return;

            case MEDIA_BUFFERING_UPDATE:
                if (LVMediaPlayer.this.bufferingUpdateListener != null)
                    LVMediaPlayer.this.bufferingUpdateListener.onBufferingUpdate(player, msg.arg1);
                return;

            case MEDIA_SEEK_COMPLETE:
                if (LVMediaPlayer.this.seekCompleteListener != null)
                    LVMediaPlayer.this.seekCompleteListener.onSeekComplete(player);
                return;

            case MEDIA_SET_VIDEO_SIZE:
                if (LVMediaPlayer.this.videoSizeChangedListener != null)
                    LVMediaPlayer.this.videoSizeChangedListener.onVideoSizeChanged(player, msg.arg1, msg.arg2);
                return;

            case MEDIA_DOWNLOAD_UPDATE:
                if (LVMediaPlayer.this.downloadUpdateListener != null)
                    LVMediaPlayer.this.downloadUpdateListener.onDownloadUpdate(player, msg.arg1);
                return;

            case MEDIA_NOP: // interface test message - ignore
                break;

            case MEDIA_ERROR:
                Log.e(TAG, "Error (" + msg.arg1 + "," + msg.arg2 + ")");
                boolean error_was_handled = false;
                if (LVMediaPlayer.this.errorListener != null)
                {
                    error_was_handled = LVMediaPlayer.this.errorListener.onError(player, msg.arg1, msg.arg2);
                }
                // The completion listener is called only when there is no error listener or it
                // returns false. The playing state is cleared in both cases.
                if (LVMediaPlayer.this.completionListener != null && !error_was_handled)
                {
                    LVMediaPlayer.this.completionListener.onCompletion(player);
                }
                setPlayingState(false);
                return;

            case MEDIA_INFO:
                // The return value of onInfo() is ignored.
                if (LVMediaPlayer.this.infoListener != null)
                    LVMediaPlayer.this.infoListener.onInfo(player, msg.arg1, msg.arg2);
                // No  real default action so far.
                return;

            default:
                Log.e(TAG, "Unknown message type " + msg.what);
                return;
            }
        }
    }

    /**
     * Runs the platform benchmark in the background, then starts the asynchronous
     * preparation unless the player has been released meanwhile.
     */
    private final class BenchmarkTask extends AsyncTask
    {
        private Context context = null;

        public BenchmarkTask(Context ctx)
        {
            context = ctx;
        }

        // lancé après la tache de fond, typiquement pour update l'ui
        @Override
        protected final void onPostExecute(Object result)
        {
            // onPostExecute() runs on the UI thread once runPlatformBenchmark() has returned in
            // the background.
            boolean rc = ((Boolean) result).booleanValue();

            if (rc)
            {
                eventHandler.sendMessage(Message.obtain(eventHandler, LVMediaPlayer.MEDIA_INFO,
                                 LVMediaPlayer.MEDIA_INFO_BENCHMARK,
                                 LVMediaPlayer.MEDIA_INFO_BENCHMARK_DONE));
            }
            else
            {
                eventHandler.sendMessage(Message.obtain(eventHandler, LVMediaPlayer.MEDIA_INFO,
                                 LVMediaPlayer.MEDIA_INFO_BENCHMARK,
                                 LVMediaPlayer.MEDIA_INFO_BENCHMARK_FAIL));
            }

            // release() and finalize() set this flag, so a benchmark that ends after release does
            // not start preparation on a dead player.
            if (released == false)
            {
                _prepareAsync();
            }
        }

        // lancé en tache de fond
        @Override
        protected final Object doInBackground(Object[] dummy)
        {
            // doInBackground() runs on a worker thread. Posting through the handler delivers
            // STARTED on the handler's Looper thread instead.
            eventHandler.sendMessage(Message.obtain(eventHandler, LVMediaPlayer.MEDIA_INFO,
                             LVMediaPlayer.MEDIA_INFO_BENCHMARK,
                             LVMediaPlayer.MEDIA_INFO_BENCHMARK_STARTED));
            return new Boolean(runPlatformBenchmark(this.context, false));
        }
    }

    /**
     * Runs the platform benchmark if it is not up to date, and stores the application version,
     * OS signature and SDK version it was run for.
     *
     * @param context
     * @param force true to run the benchmark even if it is up to date
     * @return true if the platform benchmark is up to date or if it has been successfully updated,
     * false otherwise.
     */
    public static boolean runPlatformBenchmark(Context context, boolean force)
    {
        boolean success;

        // The benchmark runs only when the stored results are stale or force is true. Otherwise
        // the method reports success without running anything.
        if (!isPlatformBenchmarkUpToDate(context) || force)
        {
            Log.d(TAG, "runPlatformBenchmark- start running benchmarks");
            File filesDir = context.getFilesDir();
            if (null != filesDir)
            {
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                int displayWidth = wm.getDefaultDisplay().getWidth();
                int displayHeight = wm.getDefaultDisplay().getHeight();
                // The library name and the trailing "/" on the directory must match what the
                // native benchmark expects. The display size is that of the default display at
                // call time.
                if (_runPlatformBenchmark("lib" + NativeLibrary.getLibraryName() + ".so", filesDir.getAbsolutePath() + "/", displayWidth,
                        displayHeight) == false)
                {
                    Log.e(TAG, "runPlatformBenchmark - error when executing the benchmark!");
                    success = false;
                }
                else
                {
                    Log.d(TAG, "runPlatformBenchmark - benchmarks done");
                    // The three values are stored only after a successful run. A failed run leaves
                    // the results stale, so the benchmark is tried again on the next prepare() or
                    // prepareAsync().
                    SharedPreferences preferences = context.getSharedPreferences("quickplayerBenchmarkPrefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    int versionCode = getAppVersionCode(context);
                    String versionSignature = getOsSignature();
                    editor.putInt("lastAppVersionCode", versionCode);
                    editor.putString("lastOSSignature", versionSignature);
                    editor.putString("lastSDKVersion", getSdkVersion());
                    editor.commit();
                    success = true;
                }
            }
            else
            {
                Log.e(TAG, "runPlatformBenchmark - error when opening files directory");
                success = false;
            }
        }
        else
        {
            Log.d(TAG, "runPlatformBenchmark - benchmark up to date and not forced");
            success = true;
        }
        return success;
    }

    /**
     * Checks whether the stored platform benchmark results are up to date, i.e. the
     * application version, the OS signature and the SDK version are the ones the
     * benchmark was last run for.
     *
     * @return true if the platform benchmarks are up to date, false otherwise
     */
    public static boolean isPlatformBenchmarkUpToDate(Context context)
    {
        // The defaults -1 and "" mean that before the first successful run the results are never
        // up to date. getAppVersionCode() returns 0 when the package is not found, and 0 never
        // matches the -1 default.
        int current_app_version_code = getAppVersionCode(context);
        int last_app_version_code = context.getSharedPreferences("quickplayerBenchmarkPrefs", Context.MODE_PRIVATE).getInt("lastAppVersionCode",
                                                                                                 -1);
        boolean bChanged = (current_app_version_code != last_app_version_code);

        String current_OS_signature = getOsSignature();
        String last_Os_signature = context.getSharedPreferences("quickplayerBenchmarkPrefs", Context.MODE_PRIVATE).getString("lastOSSignature",
                                                                                          "");
        // The OS signature is compared ignoring case, but the SDK version must match exactly.
        boolean osChanged = !(last_Os_signature.equalsIgnoreCase(current_OS_signature));

        String cur_sdk_ver = getSdkVersion();
        String prev_sdk_ver = context.getSharedPreferences("quickplayerBenchmarkPrefs", Context.MODE_PRIVATE).getString("lastSDKVersion", "");
        boolean sdkChanged = !(prev_sdk_ver.equals(cur_sdk_ver));

        return !bChanged && !osChanged && !sdkChanged;
    }
}
