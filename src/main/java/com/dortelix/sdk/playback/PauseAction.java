package com.dortelix.sdk.playback;

/**
 * Command that toggles the transport state of the device between pause and play.
 */
public final class PauseAction extends AbstractTask {
    /**
     * Anything other than PLAYING resumes, so a stopped device is told to play. A
     * NullPointerException from either path is logged and nothing toggles.
     */
    @Override
    public final void run() {
        try {
            if (PlaybackManager.getDeviceSelected()) {
                if (Base.getState() == Base.State.PLAYING) {
                    Base.setPaused(true, 5, this);
                } else {
                    Base.setPaused(false, 5, this);
                }
            } else {
                if (PlaybackManager.getTransportState() == PlaybackState.PLAYING) {
                    PlaybackController.pause(5, this);
                } else {
                    PlaybackController.play(5, this);
                }
            }
        } catch (NullPointerException ex) {
            Logger2.getLogger(PauseAction.class).warn("Pause toggle failed: no device or playback state available", ex);
        }
    }

    @Override
    public final String toString() {
        return "Pause";
    }

    @Override
    public final void cancel() {
        // Only sets the flag; run does not read it.
        cancelled = true;
    }
}
