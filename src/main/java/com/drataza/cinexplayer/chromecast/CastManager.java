/*
 * Manages one shared connection to a Cast receiver and remote playback on it. A caller picks a
 * device with initGoogleApiClient and then calls connect. The Google API client's connection
 * callback launches or rejoins the receiver application, and initChannelAndMediaPlayer then
 * registers the remote media player channel and notifies the ICastCallbackListener. castVideo,
 * pauseCasting, resumePlay and seek send player commands; their results and the player's status
 * updates change the shared mCastState and are reported to the listener. teardown runs when the
 * caller asks, when the application disconnects or when a launch or join fails, and it returns
 * everything to the not-connected state.
 */
package com.drataza.cinexplayer.chromecast;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public class CastManager {

    private final static String TAG = CastManager.class.getName();
    private static CastManager mSelf = null;
    /**
     * Values held in mCastState. They are codes of this class, separate from the SDK's MediaStatus
     * player states, which onStatusUpdated maps onto them.
     */
    public static final int CAST_STATE_CONNECTED_PLAYING = 21;
    public static final int CAST_STATE_CONNECTED_BUFFERING = 22;
    public static final int CAST_STATE_NOT_CONNECTED = 23;
    public static final int CAST_STATE_CONNECTED_PAUSED = 24;
    public static final int CAST_STATE_CONNECTED_IDLE = 25;
    public static final int CAST_STATE_CONNECTED_UNKNOWN = 26;
    /**
     * Set by castVideo as soon as a load request is sent, before any player status arrives.
     */
    public static final int CAST_STATE_INTEMEDIATE = 27;
    /**
     * Values for castVideo's mediaType; each picks the prefix of the subtitle sent with the media
     * metadata.
     */
    public static final int MEDIA_TYPLE_LIVE_URL = 17;
    public static final int MEDIA_TYPLE_VOD_URL = 18;
    public static final int MEDIA_TYPLE_LOCAL_CONTENT = 19;
    private int mCastState = CAST_STATE_NOT_CONNECTED;

    private GoogleApiClient mApiClient = null;
    private Cast.Listener mCastClientListener = null;
    private ConnectionCallbacks mConnectionCallbacks = null;
    private ConnectionFailedListener mConnectionFailedListener = null;
    /**
     * Set by initChannelAndMediaPlayer and by the join callback; teardown asks the receiver to
     * stop the app only while this is true.
     */
    private boolean mApplicationStarted = false;
    /**
     * Receiver session id from a successful launch or join. While it is set, onConnected joins
     * this session instead of launching, and pause and resume require it.
     */
    private String mSessionId = null;
    public static final String APPLICATION_ID = "YOUR_CAST_APPLICATION_ID";
    private CastDevice mSelectedDevice = null;
    private RemoteMediaPlayer mRemoteMediaPlayer = null;
    private ICastCallbackListener mCastListener = null;

    /**
     * Lazily creates the one shared instance; synchronized so that two concurrent first calls
     * cannot each create one.
     */
    public static synchronized CastManager getInstance() {

        if (mSelf == null) {
            mSelf = new CastManager();
        }

        return (mSelf);
    }

    private CastManager() {
        this.mCastClientListener = new Cast.Listener() {

            @Override
            public void onApplicationStatusChanged() {
                if (mApiClient != null) {
                    String castingStatus = Cast.CastApi.getApplicationStatus(mApiClient);
                    if (castingStatus != null) {
                        Log.d(TAG, "---- onApplicationStatusChanged: " + castingStatus);
                    }
                }
            }

            @Override
            public void onVolumeChanged() {

                if (mApiClient != null) {
                    Log.d(TAG, "onVolumeChanged: " + Cast.CastApi.getVolume(mApiClient));
                }
            }

            @Override
            public void onApplicationDisconnected(int errorCode) {
                Log.d(TAG, "--------- onAppliationDisconnected -------");
                // The receiver app is gone, so the whole connection is dropped and the state
                // returns to not connected.
                teardown();
            }
        };

        this.mConnectionCallbacks = new ConnectionCallbacks();
        this.mConnectionFailedListener = new ConnectionFailedListener();
        this.mRemoteMediaPlayer = new RemoteMediaPlayer();
        // mStatusUpdateListener and mMetadataUpdatedListener are field initializers, which Java
        // runs before this constructor body, so both are already assigned here.
        this.mRemoteMediaPlayer.setOnStatusUpdatedListener(mStatusUpdateListener);
        this.mRemoteMediaPlayer.setOnMetadataUpdatedListener(mMetadataUpdatedListener);
    }

    public void setCastCallbackListener(ICastCallbackListener callbackListener) {
        mCastListener = callbackListener;
    }

    /**
     * Must run before connect, and again after each teardown, because teardown nulls mApiClient.
     * It only builds the client; nothing connects until connect is called.
     */
    public void initGoogleApiClient(CastDevice selectedDevice, Context context) {
        mSelectedDevice = selectedDevice;
        Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions.builder(selectedDevice,
                mCastClientListener);

        mApiClient = new GoogleApiClient.Builder(context)
                .addApi(Cast.API, apiOptionsBuilder.build())
                .addConnectionCallbacks(mConnectionCallbacks)
                .addOnConnectionFailedListener(mConnectionFailedListener)
                .build();
    }

    /**
     * Does nothing if no client has been built since the last teardown. The outcome arrives later
     * in ConnectionCallbacks.onConnected or in ConnectionFailedListener.
     */
    public void connect() {
        if (mApiClient != null) {
            mApiClient.connect();
        }
    }

    /**
     * Stops the receiver app only when the app was started and the client is still connected. An
     * existing client is always disconnected. The device and session are always forgotten.
     * Exceptions are swallowed.
     */
    public void teardown() {
        try {
            Log.d(TAG, "------- teardown ----------");
            if (mApiClient != null) {
                if (mApplicationStarted) {
                    if (mApiClient.isConnected()) {
                        try {
                            Cast.CastApi.stopApplication(mApiClient).setResultCallback(
                                    new ResultCallback<Status>() {
                                        @Override
                                        public void onResult(Status result) {
                                            Status status = result.getStatus();
                                            if (status.isSuccess()) {
                                                Log.d(TAG, "------- Stop Successfull ------");
                                            } else {
                                                Log.d(TAG, "------- Stop Not Successfull ------");
                                            }
                                        }
                                    });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The disconnect follows the stop request at once; the stop result
                        // callback only logs.
                        mApiClient.disconnect();
                    }
                    mApplicationStarted = false;
                }
                // Closes a client whose app was never started, or one still connecting. After the
                // disconnect above, the client is no longer connected, so it is not disconnected
                // twice.
                if (mApiClient.isConnected() || mApiClient.isConnecting()) {
                    mApiClient.disconnect();
                }
                mApiClient = null;
            }
            mSelectedDevice = null;
            mSessionId = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Outside the try so that the state resets even if a step above throws.
        mCastState = CAST_STATE_NOT_CONNECTED;
    }

    private class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {
        @Override
        public void onConnected(Bundle connectionHint) {

            try {
                Log.d(TAG, "--------- onConnected --------");
                // With no known session a new receiver app is launched; otherwise the session kept
                // from an earlier launch is rejoined.
                if (mSessionId == null) {
                    Log.d(TAG, "--------- LaunchApplication --------");

                    // The false argument asks the SDK not to relaunch the app if it is already
                    // running on the receiver.
                    Cast.CastApi.launchApplication(mApiClient, APPLICATION_ID, false)
                            .setResultCallback(
                                    new ResultCallback<Cast.ApplicationConnectionResult>() {
                                        @Override
                                        public void onResult(
                                                Cast.ApplicationConnectionResult result) {
                                            Status status = result.getStatus();
                                            if (status.isSuccess()) {
                                                mSessionId = result.getSessionId();
                                                initChannelAndMediaPlayer();

                                            } else {
                                                // A failed launch drops the client, so a retry needs
                                                // initGoogleApiClient and connect again.
                                                teardown();
                                            }
                                        }
                                    });
                } else {
                    Log.d(TAG, "--------- joinApplication --------");

                    Cast.CastApi.joinApplication(mApiClient, APPLICATION_ID, mSessionId)
                            .setResultCallback(
                                    new ResultCallback<Cast.ApplicationConnectionResult>() {

                                        @Override
                                        public void onResult(
                                                Cast.ApplicationConnectionResult result) {

                                            mApplicationStarted = true;

                                            Status status = result.getStatus();
                                            if (status.isSuccess()) {
                                                mSessionId = result.getSessionId();
                                                initChannelAndMediaPlayer();

                                            } else {
                                                teardown();
                                            }
                                        }
                                    });
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to launch application", e);
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {

            // Only logs; mCastState and the session are left as they are.
            Log.d(TAG, "--------- onConnectionSuspended --------");

        }
    }

    private class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {
        @Override
        public void onConnectionFailed(ConnectionResult result) {

            Log.d(TAG, "---------  onConnectionFailedListener -------------");
            if (mCastListener != null) {
                // The failure is only passed on; the client is kept and mCastState is not changed.
                mCastListener.onConnectionFailed();
            }
        }
    }

    public boolean isPlaying() {
        return mCastState == CAST_STATE_CONNECTED_PLAYING;
    }

    /**
     * Sends a load request for streamingUrl with autoplay on, always as video/mp4, starting at
     * playPosition in milliseconds. Does nothing until a client is built. The result callback
     * reports only failure; success shows up later through onStatusUpdated.
     */
    public void castVideo(String fileHashOrId, String title, String streamingUrl, int streamType, int mediaType, String locale, long playPosition) {
        try {

            if (mRemoteMediaPlayer != null && mApiClient != null) {
                Log.d(TAG, "-------- castVideo ------");
                MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
                movieMetadata.putString(MediaMetadata.KEY_TITLE, title);

                // The subtitle carries the media kind and id. For example, mediaType 19 with id
                // abc and locale en gives "LOCAL file_hash=abc;en". A null id, or a mediaType
                // other than 17, 18 or 19, leaves the subtitle unset.
                if (fileHashOrId != null) {
                    if (mediaType == MEDIA_TYPLE_LIVE_URL) {
                        movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, "LIVE channel_id=" + fileHashOrId);
                    } else if (mediaType == MEDIA_TYPLE_VOD_URL) {
                        movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, "VOD channel_id=" + fileHashOrId);
                    } else if (mediaType == MEDIA_TYPLE_LOCAL_CONTENT) {
                        if (locale == null) {
                            movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, "LOCAL file_hash=" + fileHashOrId);
                        } else {
                            movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, "LOCAL file_hash=" + fileHashOrId + ";" + locale);
                        }
                    }
                }

                MediaInfo mediaInfo = new MediaInfo.Builder(streamingUrl)
                        .setContentType("video/mp4")
                        .setStreamType(streamType)
                        .setMetadata(movieMetadata).build();

                mRemoteMediaPlayer.load(mApiClient, mediaInfo, true, playPosition)
                        .setResultCallback(
                                new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                                    @Override
                                    public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                                        if (result.getStatus().isSuccess()) {
                                            Log.d(TAG, "-------- Media loaded successfully");
                                        } else {
                                            Log.d(TAG, "-------- Media loading Failed");

                                            if (mCastListener != null) {
                                                mCastListener.onLoadFailed();
                                            }
                                        }
                                    }
                                });

                // Set when the request is queued, not when it succeeds. After a failed load this
                // value stays until a status update or teardown replaces it.
                mCastState = CAST_STATE_INTEMEDIATE;
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "----- Problem occurred with media during loading", e);
        } catch (Exception e) {
            Log.e(TAG, "----- Problem opening media during loading", e);
        }
    }

    /**
     * Maps each player status update onto mCastState. Updates are ignored after teardown, because
     * mSelectedDevice is then null.
     */
    private RemoteMediaPlayer.OnStatusUpdatedListener mStatusUpdateListener = new RemoteMediaPlayer.OnStatusUpdatedListener() {

        @Override
        public void onStatusUpdated() {
            if (mRemoteMediaPlayer != null && mSelectedDevice != null) {
                MediaStatus mediaStatus = mRemoteMediaPlayer.getMediaStatus();
                if (mediaStatus != null) {
                    if (mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
                        Log.d(TAG, "--------- Status: PLAYER_STATE_PLAYING ------");
                        mCastState = CAST_STATE_CONNECTED_PLAYING;

                        if (mCastListener != null) {
                            // Fires on every update that reports playing, not only the first one
                            // after a load, so the listener can receive it many times.
                            mCastListener.onLoadSuccess();
                        }
                    } else if (mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_BUFFERING) {
                        Log.d(TAG, "--------- Status: PLAYER_STATE_BUFFERING ------");
                        mCastState = CAST_STATE_CONNECTED_BUFFERING;
                    } else if (mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_IDLE) {
                        Log.d(TAG, "--------- Status: PLAYER_STATE_IDLE ------");
                        mCastState = CAST_STATE_CONNECTED_IDLE;

                        if (mCastListener != null) {
                            // Passes the SDK idle reason on unchanged, so the listener can tell,
                            // for example, a finished stream from an error.
                            mCastListener.onIdle(mediaStatus.getIdleReason());
                        }
                    } else if (mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED) {
                        Log.d(TAG, "--------- Status: PLAYER_STATE_PAUSED ------");
                        mCastState = CAST_STATE_CONNECTED_PAUSED;
                    } else {
                        Log.d(TAG, "--------- Status: Unknown ------");
                        mCastState = CAST_STATE_CONNECTED_UNKNOWN;
                    }
                }
            }
        }
    };

    private RemoteMediaPlayer.OnMetadataUpdatedListener mMetadataUpdatedListener = new RemoteMediaPlayer.OnMetadataUpdatedListener() {

        @Override
        public void onMetadataUpdated() {
        }
    };

    class CustomChannel implements Cast.MessageReceivedCallback {

        public String getNamespace() {

            return "urn:x-cast:com.google.cast.media";

        }

        @Override
        public void onMessageReceived(CastDevice castDevice, String namespace, String message) {

            Log.d(TAG, "------onMessageReceived: " + message);
        }
    }


    /**
     * Sends a pause only when a receiver session exists and the state is not already paused.
     * mCastState changes in the callback, once the receiver confirms the pause.
     */
    public void pauseCasting() {
        try {
            if (mRemoteMediaPlayer != null && mSessionId != null) {

                if (mCastState != CAST_STATE_CONNECTED_PAUSED) {
                    mRemoteMediaPlayer.pause(mApiClient, null).setResultCallback(
                            new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                                @Override
                                public void onResult(RemoteMediaPlayer.MediaChannelResult result) {

                                    Status status = result.getStatus();
                                    if (!status.isSuccess()) {
                                        Log.w(TAG,
                                                "-------- Unable to toggle pause: "
                                                        + status.getStatusCode());
                                    } else {
                                        mCastState = CAST_STATE_CONNECTED_PAUSED;

                                        if (mCastListener != null) {
                                            mCastListener.onPauseSuccess();
                                        }
                                    }
                                }
                            });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of pauseCasting: it skips the request when the state is already playing and sets
     * playing only when the receiver confirms.
     */
    public void resumePlay() {
        try {
            if (mRemoteMediaPlayer != null && mSessionId != null) {

                if (mCastState != CAST_STATE_CONNECTED_PLAYING) {
                    mRemoteMediaPlayer.play(mApiClient).setResultCallback(
                            new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                                @Override
                                public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                                    Status status = result.getStatus();
                                    if (!status.isSuccess()) {
                                        Log.w(TAG,
                                                "-------- Unable to toggle Play: "
                                                        + status.getStatusCode());
                                    } else {
                                        mCastState = CAST_STATE_CONNECTED_PLAYING;

                                        if (mCastListener != null) {
                                            mCastListener.onResumeSuccess();
                                        }
                                    }
                                }
                            });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * pos is the target position in milliseconds. RESUME_STATE_UNCHANGED keeps a paused stream
     * paused and a playing stream playing.
     */
    public void seek(int pos) {
        try {
            if (mApiClient != null && mRemoteMediaPlayer != null) {
                // Captured so that a failed seek puts back the state from before the call. For
                // example, a stream paused before a failed seek stays paused, while a successful
                // seek moves to buffering until the next status update.
                final int prevCastSate = mCastState;
                ResultCallback<RemoteMediaPlayer.MediaChannelResult> resultCallback = new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                    @Override
                    public void onResult(RemoteMediaPlayer.MediaChannelResult result) {

                        if (!result.getStatus().isSuccess()) {
                            Log.d(TAG, "--------- Seek Failed -------");
                            mCastState = prevCastSate;
                        } else {
                            Log.d(TAG, "--------- Seek Success -------");
                            mCastState = CAST_STATE_CONNECTED_BUFFERING;
                        }
                    }
                };

                mRemoteMediaPlayer.seek(mApiClient, pos, RemoteMediaPlayer.RESUME_STATE_UNCHANGED).
                        setResultCallback(resultCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after a successful launch or join. It sets the started flag first, so that teardown
     * will stop the app from then on.
     */
    private void initChannelAndMediaPlayer() {
        mApplicationStarted = true;

        try {
            if (mApiClient != null && mRemoteMediaPlayer != null) {
                // Routes messages on the media namespace to the remote media player. Without this,
                // its command results and status updates would not reach it.
                Cast.CastApi.setMessageReceivedCallbacks(
                        mApiClient,
                        mRemoteMediaPlayer.getNamespace(),
                        mRemoteMediaPlayer);
            }
        } catch (Exception e) {
            Log.d(TAG, "----- Failed to Register Media channel ------");
            e.printStackTrace();
        }

        // Notify Listener
        if (mCastListener != null) {
            // Called even when the registration above threw.
            mCastListener.onConnected();
        }
    }

    /**
     * Raises the volume by 0.1 on the 0.0 to 1.0 scale, capped at 1.0. For example, 0.95 becomes
     * 1.0, and 1.0 is left as it is. Without a device it does nothing; with a device but no
     * connected client it only logs.
     */
    public void volumeUp() {
        if (mSelectedDevice == null) {
            // Nothing need to do
        } else if (mApiClient != null && mApiClient.isConnected()) {
            double currentVolume = Cast.CastApi.getVolume(mApiClient);
            if (currentVolume < 1.0) {
                try {
                    Cast.CastApi.setVolume(mApiClient, Math.min(currentVolume + 0.1, 1.0));
                } catch (Exception e) {
                    Log.e(TAG, "unable to set volume", e);
                }
            }
        } else {
            Log.e(TAG, "dispatchKeyEvent - volume up");
        }
    }

    /**
     * Same as volumeUp but lowers the volume by 0.1, floored at 0.0. For example, 0.05 becomes
     * 0.0.
     */
    public void volumeDown() {
        if (mSelectedDevice == null) {
            // Nothing need to do
        } else if (mApiClient != null && mApiClient.isConnected()) {
            double currentVolume = Cast.CastApi.getVolume(mApiClient);
            if (currentVolume > 0.0) {
                try {
                    Cast.CastApi.setVolume(mApiClient, Math.max(currentVolume - 0.1, 0.0));
                } catch (Exception e) {
                    Log.e(TAG, "unable to set volume", e);
                }
            }
        } else {
            Log.e(TAG, "dispatchKeyEvent - volume down");
        }
    }

    public int getCastState() {
        return mCastState;
    }

    /**
     * Returns false only when both devices and both ids are non-null and the ids match, ignoring
     * case. Any null counts as a different device.
     */
    public boolean isSelectedDeviceDifferent(CastDevice device) {
        boolean result = true;
        if (device != null && mSelectedDevice != null) {
            String devId = device.getDeviceId();
            String curSelDevId = mSelectedDevice.getDeviceId();
            if (devId != null && curSelDevId != null) {
                Log.d(TAG, "------- Cur Device id: " + curSelDevId);
                Log.d(TAG, "------- New Device id: " + devId);

                if (devId.equalsIgnoreCase(curSelDevId)) {
                    result = false;
                } else {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Returns 0 when there is no player or the call throws, so that case looks the same as the
     * start of the stream.
     */
    public long getCurrentStreamPosition() {
        long result = 0;
        try {
            if (mRemoteMediaPlayer != null) {
                result = mRemoteMediaPlayer.getApproximateStreamPosition();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns 0 when there is no player or the call throws.
     */
    public long getStreamDuration() {
        long result = 0;
        try {
            if (mRemoteMediaPlayer != null) {
                result = mRemoteMediaPlayer.getStreamDuration();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Overwrites the tracked state without checks. Any later status update, command result or
     * teardown replaces the value again.
     */
    public void setCastState(int val) {
        mCastState = val;
    }
}
