package com.dortelix.sdk.playback;

/**
 * Comando di mute del renderer
 */
public final class MuteCommand extends AbstractTask  {

    /**
     * Stato di mute richiesto
     */
    private boolean muted;

    /**
     * Constructor
     *
     * @param muted stato di mute richiesto
     */
    public MuteCommand(boolean muted) {
        this.muted = muted;
    }

    /**
     * Invia il mute al renderer
     */
    @Override
    public void run() {
        // Sends the mute with 5 tries.
        PlaybackController.mute(muted, 5, this);
    }

    /**
     * @return nome del comando
     */
    @Override
    public String toString() {
        return "Mute";
    }

    /**
     * Segna il comando come interrotto
     */
    @Override
    public void abort() {
        // retry checks this flag after its pause, so an aborted command is not resent.
        super.aborted = true;
    }
}
