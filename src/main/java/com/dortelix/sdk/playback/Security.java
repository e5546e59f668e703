/*
 * Runs one playback step as a task. It marks the transport as transitioning and fills in a missing
 * MIME type. It then hands playback to Base when a device is selected, or otherwise drives a chain
 * of controller commands. Each controller callback issues the next command and passes this task
 * along, so the chain moves from stop or reset to setting the URI, then to play, until onPlaying
 * sets finished.
 */
package com.dortelix.sdk.playback;

import android.os.SystemClock;

import com.dortelix.sdk.ZappoTVMediaItem;

import java.util.List;

public class Security extends AbstractTask {
	private static final Class<?> LOG = Security.class;
	
	protected BRecv currentTrack;
	protected BRecv mediaItem;
	
	protected int index;
	private int count;
	
	private String sequenceName;
	
	public String toString(){
		return "Playback";
	}
	
	protected Security(){
	
	}
	
	public Security(final int index) { 
		List<BRecv> playlist = PlaybackManager.getPlaylist();
		this.count = playlist.size();
		// An index past the end is clamped to the last track, so index 7 with 3 tracks gives 2. An
		// empty playlist gives -1, and get then throws.
		this.index = (index<count)? index : count - 1;
    	currentTrack = playlist.get(this.index);
    	mediaItem = PlaybackManager.getCurrentItem();
	}
	
    @Override
    public void run() {
    	PlaybackManager.setTransportState(PlaybackState.TRANSITIONING);
    	
    	try
    	{
    		ZappoTVMediaItem.MediaType mediaType = null;
    		if (mediaItem != null)
    			mediaType = mediaItem.getMediaType();
    		currentTrack.getMediaType();
    		
    		String mimeType = currentTrack.getMIMEType();
    		if (mimeType == null || mimeType.length() == 0)
    			currentTrack.setMIMEType(MimeResolver.resolveMimeType(currentTrack, true)); 
		
    		if (!PlaybackManager.getDeviceSelected())
    		{
				// The sequence follows the current item's media type, which is null when there is
				// no current item.
				sequenceName = DlnaUtils.getMediaTypeName(mediaType);
				if (sequenceName != null) {
					Logger2.getLogger(LOG).info("Starting " + sequenceName + " sequence");
					// Standard sets the URI at once. Stop and Reset first stop the renderer,
					// unless DontStopWhenAlreadyStopped is enabled, in which case onStopped is
					// called directly to go on. Any other named sequence returns without a
					// command.
					if (sequenceName.equals("Standard")) {
						PlaybackController.setAVTransport(index, 5, this);
					} else if (sequenceName.equals("Stop") || sequenceName.equals("Reset")){
						if(DlnaUtils.isSettingEnabled("DontStopWhenAlreadyStopped")) {
							onStopped();
						} else{
							PlaybackController.stop(5, this);
						}
					}
					return;
				}
				else {
					Logger2.getLogger(LOG).warn("Unknown sequence, failing!");
					failed = true;
					return;
				}
    		} else{
    			Base.play(index, 5, this);
    		}
    	} catch (Exception ex) {
    		// Any exception marks the task both failed and finished, whereas the unknown-sequence
    		// path sets only failed.
    		failed = true;
    		finished = true;
    	}
    }
    
    @Override
    public final void onStopped() {
    	delayIfNeeded();
		// After a stop, Stop goes straight to setting the URI. Reset first resets the renderer and
		// continues in onReset.
		if (sequenceName.equals("Stop")) {
    		PlaybackController.setAVTransport(index, 5, this);
    	} else if (sequenceName.equals("Reset")){
    		PlaybackController.reset(this);
    	}
    }
    
    @Override
    public final void onUriSet() {
   		delayIfNeeded();
	    PlaybackController.play(5, this);
    }
    
    @Override
    public final void onPlaying() {
    	finished = true;     	
    }
    
    @Override
    public final void onReset() {
    	delayIfNeeded();
		PlaybackController.setAVTransport(index, 5, this);
    }
    
    /**
     * With WaitBetweenUPnPCommands enabled, each callback blocks its thread for one second before
     * sending the next command.
     */
    private static void delayIfNeeded(){
    	if(DlnaUtils.isSettingEnabled("WaitBetweenUPnPCommands")){
	    	Logger2.getLogger(LOG).info("Delaying 1000ms");
			SystemClock.sleep(1000);
		}
    }
}
