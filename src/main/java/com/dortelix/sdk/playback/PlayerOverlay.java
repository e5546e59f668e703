/*
 * Drives a remote player from an on-screen overlay. initViews inflates the overlay layout into the
 * assigned activity, finds every control and wires clicks, seek bars and the mute box to the
 * dispatcher of the ZappoTVController2 singleton. PlayerCallback handles controller events and
 * pushes the player's state back into the views. The shared flags hasDuration, showPosition and
 * durationText are written by onCurrentItemUpdate and read by updateTimeText and updateVisibility.
 * activity must be set before initViews, and initViews must run before any update method, because
 * every view field stays null until then.
 */
package com.dortelix.sdk.playback;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dortelix.R;
import com.dortelix.sdk.ZappoTVMediaItem;
import com.dortelix.sdk.ui.AutoplayButton;

/**
 * Binds the overlay's player controls to the player of the selected device.
 */
public final class PlayerOverlay {

    /**
     * Must be assigned before initViews, which replaces its content view with the overlay layout;
     * finishActivity and onAirplayInputRequested end it.
     */
    public Activity activity;

    /**
     * Must be set before refresh, which calls its onCurrentItemUpdate directly to recompute the
     * duration and position flags.
     */
    public PlayerCallback callback;
    public TextView nowPlayingText;

    private TextView timeText, timeTextShadow;

    /**
     * seekBar works in the same units as the dispatcher's position and the media duration, since
     * its max is set to the duration; volumeBar is fixed to 0..100 in initViews.
     */
    SeekBar seekBar, volumeBar;

    /**
     * Checked means sound on, so the player's mute flag is inverted both when reading it and when
     * sending it.
     */
    CheckBox volumeIndicator;

    private LinearLayout volumeLayout;

    private Button previousButton, pauseButton, playButton, stopButton, nextButton;

    AutoplayButton loopButton;

    private ImageView logo;

    private ProgressBar loadingBar;

    /**
     * True only when the current item's duration is above 0 and below 324000; it decides whether
     * the seek bar or the dispatcher's position feeds the time text, and whether seeking is
     * enabled.
     */
    boolean hasDuration = false;

    /**
     * Copied from the selected device's SHOW_POSITION support in onCurrentItemUpdate; while false,
     * updateTimeText writes nothing and updateVisibility hides the time views and seek bar.
     */
    boolean showPosition = false;

    /**
     * Formatted duration appended after the position; reset to zeros when the duration cannot be
     * read.
     */
    String durationText = "00:00:00";

    /**
     * Pushes the loop button's current state to the player; runs on loop clicks and on every
     * initial playlist load, so that the player adopts the button's mode.
     */
    final void sendRepeatMode()
    {
        PlaybackManager.RepeatMode mode = loopButton.getState();
        ZappoTVController2.getInstance().dispatcher.setRepeatMode(mode);
    }

    public final void initViews() {
        ZappoTVController2.getInstance();

        activity.setContentView(R.layout.ztv_sdk_overlay);
        logo = (ImageView) this.activity.findViewById(R.id.ztv_np_logo);

        loadingBar = (ProgressBar) this.activity.findViewById(R.id.ztv_np_loading);

        timeText = (TextView) this.activity.findViewById(R.id.ztv_timeText);
        timeTextShadow = (TextView) this.activity.findViewById(R.id.ztv_timeTextShadow);

        nowPlayingText = (TextView) this.activity.findViewById(R.id.ztv_now_playing_renderer);

        volumeIndicator = (CheckBox) this.activity.findViewById(R.id.ztv_volumeIndicator);
        volumeLayout = (LinearLayout) this.activity.findViewById(R.id.ztv_volumeLayout);

        seekBar = (SeekBar) this.activity.findViewById(R.id.ztv_seekBar);
        volumeBar = (SeekBar) this.activity.findViewById(R.id.ztv_volumeBar);

        this.previousButton = (Button) this.activity.findViewById(R.id.ztv_previousButton);
        this.pauseButton = (Button) this.activity.findViewById(R.id.ztv_pauseButton);
        this.playButton = (Button) this.activity.findViewById(R.id.ztv_playButton);
        this.stopButton = (Button) this.activity.findViewById(R.id.ztv_stopButton);
        this.nextButton = (Button) this.activity.findViewById(R.id.ztv_nextButton);

        loopButton = (AutoplayButton) this.activity.findViewById(R.id.ztv_loop_button);
        // Seeks are sent only when the drag ends; progress changes during the drag just redraw the
        // time text.
        seekBar.setOnSeekBarChangeListener(new SeekProgressListener());
        volumeBar.setMax(100);
        // The volume bar starts at the player's current volume and, like the seek bar, commits
        // only on release.
        volumeBar.setProgress(ZappoTVController2.getInstance().dispatcher.getVolume());
        volumeBar.setOnSeekBarChangeListener(new SeekCommitListener());
        this.volumeIndicator.setChecked(!ZappoTVController2.getInstance().dispatcher.isMuted());
        this.volumeIndicator.setOnCheckedChangeListener(new VolumeMuteListener());
        
        this.previousButton.setOnClickListener(new ClickThrottle.ThrottledClickListener()
        {
            private PlayerOverlay controller = PlayerOverlay.this;
            @Override
            public final void onThrottledClick()
            {
                ZappoTVController2.getInstance().dispatcher.playPrevious();
            }
        });
        this.pauseButton.setOnClickListener(new ClickThrottle.ThrottledClickListener()
        {
            private PlayerOverlay controller = PlayerOverlay.this;
            @Override
            public final void onThrottledClick()
            {
                ZappoTVController2.getInstance().dispatcher.pause();
            }
        });
        this.playButton.setOnClickListener(new ClickThrottle.ThrottledClickListener()
        {
            private PlayerOverlay controller = PlayerOverlay.this;
            @Override
            public final void onThrottledClick()
            {
                ZappoTVController2.getInstance().dispatcher.play();
            }
        });
        this.stopButton.setOnClickListener(new ClickThrottle.ThrottledClickListener()
        {
            private PlayerOverlay controller = PlayerOverlay.this;
            @Override
            public final void onThrottledClick()
            {
                // Stop also closes the overlay after sending the command.
                ZappoTVController2.getInstance().dispatcher.stop();
                controller.finishActivity();
            }
        });
        this.nextButton.setOnClickListener(new ClickThrottle.ThrottledClickListener()
        {
            private PlayerOverlay controller = PlayerOverlay.this;
            @Override
            public final void onThrottledClick()
            {
                ZappoTVController2.getInstance().dispatcher.playNext();
            }
        });
        
        loopButton.setOnClickListener(new OverlayAction());

        // At this point showPosition is still false, so updateTimeText writes nothing and
        // updateVisibility hides the time text and seek bar until an item update arrives.
        updateTitle(false);
        updateTimeText();
        updateVisibility();

        updateButtons();
    }

    /** Brings every control up to date with the player's state. */
    public final void refresh(boolean initialLoad) {
        // The order matters: controls first, then the callback recomputes the duration and
        // position flags and redraws time and visibility, and finally the transport state sets
        // loading and enabled states.
        updateTitle(false);
        updateControls(initialLoad);
        callback.onCurrentItemUpdate();
        updateButtons();
    }

    public final void updateControls(boolean initialLoad) {
        try {
            Player dispatcher = ZappoTVController2.getInstance().dispatcher;
            int playlistSize = dispatcher.getPlaylist().size(); 
            // Previous and next are only usable with more than one item; for example, a playlist
            // of size 1 gives false, so both buttons are hidden and disabled.
            boolean haveMedia = playlistSize > 1;
            previousButton.setEnabled(haveMedia);
            nextButton.setEnabled(haveMedia);
            previousButton.setVisibility(haveMedia ? View.VISIBLE : View.INVISIBLE);
            nextButton.setVisibility(haveMedia ? View.VISIBLE : View.INVISIBLE);

            // On an initial load, the button learns the playlist length and its mode is sent to
            // the player; on later calls the button takes the player's mode instead.
            if (initialLoad)
            {
                loopButton.setPlaylistLength(playlistSize);
                sendRepeatMode();
            }
            else
            {
                loopButton.setState(dispatcher.getRepeatMode());
            }
        } catch (NullPointerException e) {
            // No media list
        }
    }

    /**
     * The logo and the loading bar are shown one at a time, never both.
     */
    public final void setLoading(boolean isLoading) {
        logo.setVisibility(isLoading ? View.INVISIBLE : View.VISIBLE);
        loadingBar.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
    }

    final void updateButtons() {
        Player dispatcher = ZappoTVController2.getInstance().dispatcher;
        PlaybackState state = dispatcher.getTransportState();
        PlaybackState transportState = dispatcher.getTransportState();

        // A null transport state leaves every control as it is.
        if (state != null) {
            switch (state) {
                case STOPPED:
                    try {
                        // A missing playlist or current item throws a NullPointerException, which
                        // is caught below and leaves the loading bar as it is.
                        BRecv info = dispatcher.getPlaylist().get(dispatcher.getCurrentIndex());
                        // Image items keep the loading indicator even when stopped; other items
                        // clear it unless still transitioning.
                        boolean loadingImage = info.getMediaType() == ZappoTVMediaItem.MediaType.IMAGE;

                        boolean loadingTransport = transportState == PlaybackState.TRANSITIONING;
                        if (!loadingImage && !loadingTransport)
                            setLoading(false);
                    } catch (NullPointerException e) {
                        // No media loaded
                    }
                    break;
                // PLAYING falls through into PAUSED_PLAYBACK, so both clear the loading bar and
                // enable all controls.
                case PLAYING:
                    setLoading(false);
                    enableControls();
                    // fall through
                case PAUSED_PLAYBACK:
                    if (transportState != PlaybackState.TRANSITIONING)
                        setLoading(false);
                    enableControls();
                    break;
                // While transitioning, the spinner replaces the logo but the controls stay usable.
                case TRANSITIONING:
                    setLoading(true);
                    enableControls();
                    break;
                case NO_MEDIA_PRESENT:
                    break;
                default:
                    
                    break;
            }
        }
    }

    /**
     * With force set, as from onDeviceSelected, a missing selected device closes the overlay;
     * without force, the name is written even when it is null.
     */
    final void updateTitle(boolean force) {
        String name = ZappoTVController2.getInstance().getSelectedDeviceName();
        if (force && name == null)
            finishActivity();
        else
            nowPlayingText.setText(name);
    }

    final void updateTimeText() {
        // For example, with a duration the text is the seek bar's progress formatted, then " / ",
        // then durationText; without a duration it is the dispatcher's position alone.
        if (showPosition) {
            int position = hasDuration ? seekBar.getProgress() : ZappoTVController2.getInstance().dispatcher.getPosition();
            String text = MimeResolver.formatTime(position);
            if (hasDuration)
                text += " / " + durationText;
            timeTextShadow.setText(text);
            timeText.setText(text);
        }
    }

    /** Shows or hides the controls depending on what the selected device supports */
    final void updateVisibility() {
        Player dispatcher = ZappoTVController2.getInstance().dispatcher;
        BRecv media = dispatcher.getCurrentMedia();

        // Each capability is checked separately, and a NullPointerException from a missing device
        // or view skips only that one; SHOW_POSITION comes from the cached flag, not from the
        // device.
        for (Map.Capability m : Map.Capability.values()) {
            try {
                boolean visibility = false;
                if (m == Map.Capability.SHOW_POSITION)
                    visibility = showPosition;
                else
                    visibility = ZappoTVController2.getInstance().getSelectedDevice().supports(media, m);
                switch (m)
                {
                    case MUTE:
                        volumeIndicator.setVisibility(visibility ? View.VISIBLE :
                                View.INVISIBLE);
                        break;
                    case SEEK:
                        // Seeking needs both device support and a usable duration.
                        seekBar.setEnabled(visibility && hasDuration);
                        break;
                    case SHOW_POSITION:
                        timeText.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
                        timeTextShadow.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
                        seekBar.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
                        break;
                    case VOLUME:
                        volumeLayout.setVisibility(visibility ? View.VISIBLE :
                                View.INVISIBLE);
                        break;
                    default:
                        break;
                }
            } catch (NullPointerException e) {
            }
        }
        
        // Video streams always lose the seek bar, after the loop, which overrides whatever SEEK
        // and SHOW_POSITION set.
        if (media != null && media.getMediaType() == ZappoTVMediaItem.MediaType.VIDEOSTREAM) {
            seekBar.setEnabled(false);
            seekBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Finishes the activity that shows the overlay.
     */
    public final void finishActivity() 
    {
        ZappoTVController2.getInstance();
        activity.finish();
    }

    /**
     * Enables every control, including previous and next even when updateControls disabled them;
     * visibility is not touched.
     */
    private void enableControls() {
        seekBar.setEnabled(true);
        volumeBar.setEnabled(true);
        volumeIndicator.setEnabled(true);
        previousButton.setEnabled(true);
        pauseButton.setEnabled(true);
        playButton.setEnabled(true);
        stopButton.setEnabled(true);
        nextButton.setEnabled(true);
        
        loopButton.setEnabled(true);
    }

    /**
     * Each handler turns one controller event into one overlay update, through the outer instance
     * captured in the constructor.
     */
    public final class PlayerCallback extends ZappoTVController2.Listener
    {
        private PlayerOverlay controller;
        public PlayerCallback() {controller = PlayerOverlay.this;}
        
        @Override
        public final void onVolumeUpdate()
        {
            controller.volumeBar.setProgress(ZappoTVController2.getInstance().dispatcher.getVolume());
        }
    
        /** Updates the seek bar, or the time text if there is no duration */
        @Override
        public final void onTimeUpdate()
        {
            int seconds = ZappoTVController2.getInstance().dispatcher.getPosition();
            // Setting the seek bar's progress fires SeekProgressListener.onProgressChanged, which
            // redraws the time text, so both branches end up refreshing it.
            if (controller.hasDuration)
                controller.seekBar.setProgress(seconds);
            else
                controller.updateTimeText();
        }
    
        @Override
        public final void onPlaylistUpdate()
        {
            // A playlist change is treated as an initial load: the loop button gets the new length
            // and its mode is sent to the player again.
            controller.updateControls(true);
        }
        
        @Override
        public final void onCurrentItemUpdate() {
            BRecv media = ZappoTVController2.getInstance().dispatcher.getCurrentMedia();
            try {
                // Last updates can come after the device is gone (no selected device).
                controller.showPosition = ZappoTVController2.getInstance().getSelectedDevice().supports(media, Map.Capability.SHOW_POSITION);
                int duration = ZappoTVController2.getInstance().dispatcher.getCurrentMedia().getDuration();
                // For example, a duration of 0 or of 324000 gives false; the seek bar max is still
                // set to that duration.
                controller.hasDuration = duration > 0 && duration < 324000;
                controller.seekBar.setMax(duration);
                
                controller.durationText = MimeResolver.formatTime(duration);
            } catch (NullPointerException e) {
                // If getSelectedDevice returned null, showPosition keeps its previous value and
                // the seek bar max is left unchanged; only the duration state is reset.
                controller.hasDuration = false;
                controller.durationText = "00:00:00";
            }
            // Both the success and the failure path redraw the time text and control visibility.
            controller.updateTimeText();
            controller.updateVisibility();
        }
        
        @Override
        public final void onLoopModeUpdate(PlaybackManager.RepeatMode repeatMode)
        {
            // Only the button is updated here; sendRepeatMode is not called, so the mode is not
            // sent back to the player.
            controller.loopButton.setStateAndShowToast(repeatMode);
        }

        @Override
        public final void onTransportStateUpdate()
        {
            controller.updateButtons();
        }
    
        @Override
        public final void onDeviceSelected()
        {
            controller.updateTitle(true);
        }
    
        @Override
        public final void onAirplayInputRequested() {
            // Ends the activity directly instead of going through finishActivity.
            controller.activity.finish();
        }
        
        @Override
        public final void onMuteUpdate()
        {
            controller.volumeIndicator.setChecked(!ZappoTVController2.getInstance().dispatcher.isMuted());
        }
    }

    /**
     * Sends whatever state the loop button holds when the throttled click is handled.
     */
    final class OverlayAction extends ClickThrottle.ThrottledClickListener
    {
        private PlayerOverlay controller;

        private OverlayAction() { controller = PlayerOverlay.this; }
        
        @Override
        public final void onThrottledClick()
        {
            controller.sendRepeatMode();
        }
    }

    /**
     * Sets the volume only when the user releases the bar, using its 0..100 progress.
     */
    final class SeekCommitListener implements SeekBar.OnSeekBarChangeListener
    {
        @Override
        public final void onStopTrackingTouch(SeekBar seekBar)
        {
            int newVolume = seekBar.getProgress();
    
            ZappoTVController2.getInstance().dispatcher.setVolume(newVolume);
        }
    
        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {}
    
        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {}
    }
    
    /**
     * Seeks to the bar's progress on release, while every progress change, whether by the user or
     * by onTimeUpdate, redraws the time text.
     */
    final class SeekProgressListener implements SeekBar.OnSeekBarChangeListener
    {
        private PlayerOverlay controller = PlayerOverlay.this;
        @Override
        public final void onStopTrackingTouch(SeekBar seekBar)
        {
            ZappoTVController2.getInstance().dispatcher.seek(seekBar.getProgress());
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser)
        {
            controller.updateTimeText();
        }
    }

    final class VolumeMuteListener implements CompoundButton.OnCheckedChangeListener
    {
        @Override
        public final void onCheckedChanged(CompoundButton v, boolean isChecked)
        {
            // Checked means audible, so a checked box unmutes and an unchecked box mutes.
            ZappoTVController2.getInstance().dispatcher.setMuted(!isChecked);
        }
    }
}
