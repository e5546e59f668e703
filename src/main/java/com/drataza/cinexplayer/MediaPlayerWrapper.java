/*
 * Gives the player one playback API over three backends: the platform MediaPlayer, the
 * LVMediaPlayer library player, or a VideoView taken from the hosting activity's layout. The
 * constructor picks the backend once and records it in type. Every method then asks useNative,
 * useCinex or useVideoView and forwards the call to that single object. Calls the chosen backend
 * has no counterpart for are silently ignored, and getters fall back to 0, false, null or -1, so
 * those values do not reflect real player state.
 */
package com.drataza.cinexplayer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.VideoView;

import com.drataza.LVSurfaceView;
import com.drataza.lvmediaplayer.LVMediaPlayer;
import com.drataza.lvmediaplayer.LVSubtitleTrack;

import java.io.IOException;

public class MediaPlayerWrapper {

	private MediaPlayer mNativePlayer = null; 
	private LVMediaPlayer mCinexPlayer = null;
	private VideoView mVideoView = null;
	/**
	 * Backend code read by the use* helpers: 1 is the native MediaPlayer, 2 is LVMediaPlayer, 3 is
	 * VideoView. Only the matching player field is created, so changing type through setType after
	 * construction sends calls to a null field.
	 */
	private int type = 0;
	private static final String TAG = "MediaPlayerWrapper";
	/**
	 * Set only in VideoView mode; getFrameAt uses it as the Context for its temporary
	 * LVMediaPlayer.
	 */
	private Activity activity = null;
	/**
	 * Any playerSelection other than 1 or 3, including 0 or a negative value, takes the
	 * LVMediaPlayer branch and is stored as type 2. In VideoView mode the view must already be in
	 * the activity's inflated layout, otherwise findViewById yields null and later calls such as
	 * pause throw.
	 */
	public MediaPlayerWrapper(String filename, int playerSelection, Activity extActivity) {
		MediaFile mediaFile = new MediaFile();
		mediaFile.setFileName(filename);

		// 3 = Android VideoView, 1 = native MediaPlayer, anything else = LVMediaPlayer
		if (playerSelection == 3){
			setType(3);
			Log.i(TAG,"Instantiating a new VideoView to use");
			mVideoView = (VideoView) extActivity.findViewById(com.drataza.cinexplayer.core.R.id.video_view);
			activity = extActivity;
		} else if (playerSelection == 1){
			setType(1);
			Log.i(TAG,"Instantiating a new MediaPlayer to use");
			mNativePlayer = new MediaPlayer();
		} else {
			setType(2);
			Log.i(TAG,"Instantiating a new LVMediaPlayer to use");
			// The library player is given the application context, not the activity, and
			// multithreaded decoding is forced on for every instance made here.
			mCinexPlayer = new LVMediaPlayer(extActivity.getApplicationContext());
			mCinexPlayer.forceMultithreadDecoding(true);
		}
	}
    public void setCinexVideoView(LVSurfaceView sv) {
    	if (useCinex()){
    		mCinexPlayer.setVideoView(sv);
    	}
    }
	public void pause() {
		if (useNative()){
			mNativePlayer.pause();
		} else if (useCinex()){
			mCinexPlayer.pause();
		} else if (useVideoView()){
			mVideoView.pause();
		}
	}

	/**
	 * Only LVMediaPlayer acts on these values, in this order: brightnessCorrection goes to its
	 * experience mode, then contentContrastLevel goes to its experience config. Other backends
	 * ignore both.
	 */
	public void setVideoExperienceConfig(int brightnessCorrection,
			int contentContrastLevel) throws UnsupportedOperationException
	{
		if (useCinex()){
			mCinexPlayer.setVideoExperienceMode(brightnessCorrection);
			mCinexPlayer.setVideoExperienceConfig(contentContrastLevel);
		}
	}
	
	/**
	 * Listener setters are overloaded by listener type, and each overload only acts for its own
	 * backend. An LVMediaPlayer listener handed to a native-backed wrapper is dropped without
	 * error. VideoView receives only error and prepared listeners.
	 */
	public void setOnInfoListener(LVMediaPlayer.OnInfoListener listener) {
    	if (useCinex()){
    		mCinexPlayer.setOnInfoListener(listener);
    	}
	}
	public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
    	if (useNative()){
    		mNativePlayer.setOnInfoListener(listener);
    	}
    }

	public void setOnErrorListener(LVMediaPlayer.OnErrorListener listener) {
    	if (useCinex()){
    		mCinexPlayer.setOnErrorListener(listener);
    	}
	}
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
		if (useNative()){
    		mNativePlayer.setOnErrorListener(listener);
    	} else if (useVideoView()){
    		mVideoView.setOnErrorListener(listener);
    	}
	}
    
    public void setOnDownloadUpdateListener(LVMediaPlayer.OnDownloadUpdateListener listener) {
    	if (useCinex()){
    		mCinexPlayer.setOnDownloadUpdateListener(listener);
    	}
	}
    public void setOnBufferingUpdateListener(LVMediaPlayer.OnBufferingUpdateListener listener) {
    	if (useCinex()){
    		mCinexPlayer.setOnBufferingUpdateListener(listener);
    	}
	}
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
		if (useNative()){
    		mNativePlayer.setOnBufferingUpdateListener(listener);
    	}
	}
    public void setOnPreparedListener(LVMediaPlayer.OnPreparedListener listener) {
    	if (useCinex()){
    		mCinexPlayer.setOnPreparedListener(listener);
    	}
	}
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		if (useNative()){
    		mNativePlayer.setOnPreparedListener(listener);
    	} else if (useVideoView()){
    		mVideoView.setOnPreparedListener(listener);
    	}
	}
	public void setOnVideoSizeChangedListener(LVMediaPlayer.OnVideoSizeChangedListener listener) {
    	if (useCinex()){
    		mCinexPlayer.setOnVideoSizeChangedListener(listener);
    	}
	}
	public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
    	if (useNative()){
    		mNativePlayer.setOnVideoSizeChangedListener(listener);
    	}
	}
	/**
	 * With LVMediaPlayer the frame comes from the live player and uri is unused. With VideoView, a
	 * throwaway LVMediaPlayer opens uri.getPath(), prepares, grabs the frame and is released in
	 * finally even if prepare throws. With the native backend, or on any exception, the result is
	 * null.
	 */
	public Bitmap getFrameAt(int position, Uri uri) {
		Bitmap bm = null;
        if (useCinex()){
        	bm = mCinexPlayer.getFrameAt(position);
        } else if (useVideoView()){
        	// VideoView cannot grab frames, so use a temporary LVMediaPlayer
        	LVMediaPlayer player = null;
            try {
                player = new LVMediaPlayer(activity);
                player.setDataSource(uri.getPath());
                player.prepare();
                bm = player.getFrameAt(position);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }  catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (player != null) {
                    player.release();
                }
            }
        }
        
    	if (bm != null){
			return bm;
		}
    	return null;
	}
	/**
	 * Subtitles exist only in LVMediaPlayer; the other backends get null here and -1 from
	 * setSubtitleTrack, so check the result before using it.
	 */
	public LVSubtitleTrack[] getSubtitleTracks() {
    	if (useCinex()){
    		return mCinexPlayer.getSubtitleTracks();
    	}
    	return null;
	}
	public int setSubtitleTrack(String subtitlePath) {
    	if (useCinex()){
    		return mCinexPlayer.setSubtitleTrack(subtitlePath, 0);
    	}
    	return -1;
	}
	/**
	 * Position and duration come from the active backend; 0 is returned only when type matches
	 * none of them.
	 */
	public int getCurrentPosition() {
		if (useNative()){
    		return mNativePlayer.getCurrentPosition();
    	} else if (useCinex()){
    		return mCinexPlayer.getCurrentPosition();
    	} else if (useVideoView()){
    		return mVideoView.getCurrentPosition();
    	}
    	return 0;
	}
	public int getDuration() {
		if (useNative()){
    		return mNativePlayer.getDuration();
    	} else if (useCinex()){
    		return mCinexPlayer.getDuration();
    	} else if (useVideoView()){
    		return mVideoView.getDuration();
    	}
    	return 0;
	}
	public void setVolume(float leftVolume, float rightVolume) {
		if (useNative()){
    		mNativePlayer.setVolume(leftVolume, rightVolume);
    	} else if (useCinex()){
    		mCinexPlayer.setVolume(leftVolume, rightVolume);
    	}
	}

	public boolean isPlaying() {
		if (useNative()){
    		return mNativePlayer.isPlaying();
    	} else if (useCinex()){
    		return mCinexPlayer.isPlaying();
    	}else if (useVideoView()){
    		return mVideoView.isPlaying();
    	}
    	return false;
	}

	/**
	 * In VideoView mode stop only pauses, so the position is kept. release and reset below do
	 * nothing in that mode.
	 */
	public void stop() {
		if (useNative()){
    		mNativePlayer.stop();
    	} else if (useCinex()){
    		mCinexPlayer.stop();
    	}else if (useVideoView()){
    		mVideoView.pause();
    	}
	}
	public void release() {
		if (useNative()){
    		mNativePlayer.release();
    	} else if (useCinex()){
    		mCinexPlayer.release();
    	}
	}
	public void reset() {
		if (useNative()){
    		mNativePlayer.reset();
    	} else if (useCinex()){
    		mCinexPlayer.reset();
    	}
	}
	public void seekTo(int position) {
		if (useNative()){
    		mNativePlayer.seekTo(position);
    	} else if (useCinex()){
    		mCinexPlayer.seekTo(position);
    	} else if (useVideoView()){
    		mVideoView.seekTo(position);
    	}
	}
	public void start() {
		if (useNative()){
    		mNativePlayer.start();
    	} else if (useCinex()){
    		mCinexPlayer.start();
    	} else if (useVideoView()){
    		mVideoView.start();
    	}
	}
	public void setScreenOnWhilePlaying(boolean on) {
		if (useNative()){
    		mNativePlayer.setScreenOnWhilePlaying(on);
    	} else if (useCinex()){
    		mCinexPlayer.setScreenOnWhilePlaying(on);
    	}
	}
	public void setSubtitleVisibility(boolean visible) {
		if (useCinex()){
			mCinexPlayer.setSubtitleVisibility(visible);
		}
	}
	public void changeDisplayMode(int mode){
		if (useCinex()){
			mCinexPlayer.changeDisplayMode(mode);
		}
	}
	public void decodeFrame(int frameNumber) {
		if (useCinex()){
			mCinexPlayer.decodeFrame(frameNumber);
		}
	}

	/**
	 * A null path is ignored without error, and in VideoView mode the call has no effect. The
	 * extra mNativePlayer check matches the constructor, which creates that player only for type
	 * 1.
	 */
	public void setDataSource(String path) throws IllegalArgumentException, IllegalStateException, IOException {
		if (path != null){
			if(useNative() && mNativePlayer != null){
	    		mNativePlayer.setDataSource(path);
	    	} else if (useCinex()){
	    		mCinexPlayer.setDataSource(path);
	    	}
		}
	}
	/**
	 * Same rule as the path overload: a null context or uri makes the call a no-op.
	 */
	public void setDataSource(Context context, Uri uri) throws IllegalArgumentException, IllegalStateException, IOException {
		if (uri != null && context != null){
			if(useNative() && mNativePlayer != null){
	    		mNativePlayer.setDataSource(context,uri);
	    	} else if (useCinex()){
	    		mCinexPlayer.setDataSource(context,uri);
	    	}
		}
	}
	/**
	 * Only the asynchronous prepare is exposed, so callers learn the player is ready through the
	 * prepared listener before calling start.
	 */
	public void prepareAsync() {
		if(useNative()){
    		mNativePlayer.prepareAsync();
    	} else if (useCinex()){
    		mCinexPlayer.prepareAsync();
    	}
	}
	/**
	 * Width and height stay 0 in VideoView mode, since only the two player backends report them.
	 */
	public int getVideoWidth() {
		if(useNative()){
    		return mNativePlayer.getVideoWidth();
    	} else if (useCinex()){
    		return mCinexPlayer.getVideoWidth();
    	}
		return 0;
	}
	public int getVideoHeight() {
		if(useNative()){
    		return mNativePlayer.getVideoHeight();
    	} else if (useCinex()){
    		return mCinexPlayer.getVideoHeight();
    	}
		return 0;
	}
	public void setAudioStreamType(int streamMusic) {
		if(useNative()){
    		mNativePlayer.setAudioStreamType(streamMusic);
    	} else if (useCinex()){
    		mCinexPlayer.setAudioStreamType(streamMusic);
    	}
	}
	public void setLooping(boolean looping) {
		if(useNative()){
    		mNativePlayer.setLooping(looping);
    	} else if (useCinex()){
    		mCinexPlayer.setLooping(looping);
    	}
	}
	public void setDisplay(SurfaceHolder holder) {
		if(useNative()){
    		mNativePlayer.setDisplay(holder);
    	} else if (useCinex()){
    		mCinexPlayer.setDisplay(holder);
    	}
	}

    /**
     * For types 1 to 3 exactly one of these helpers is true. They are the one place the numeric
     * codes are interpreted.
     */
    private boolean useVideoView(){
    	return getType() == 3;
    }
    private boolean useCinex(){
    	return getType() == 2;
    }
    private boolean  useNative(){
    	return getType() == 1;
    }
	public void setType(int type) {
		this.type = type;
	}
	public int getType() {
		return type;
	}
	
	public VideoView getVideoView() {
		return mVideoView;
	}
	/**
	 * Replacing the view does not change type, so it only takes effect when the wrapper was built
	 * in VideoView mode.
	 */
	public void setVideoView(VideoView videoView) {
		mVideoView = videoView;
	}
}
