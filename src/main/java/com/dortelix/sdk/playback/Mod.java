package com.dortelix.sdk.playback;

import android.content.Intent;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortelix.sdk.ui.UIBackend;

/**
 * Holds the playback widgets, the current URL and title, and the active session.
 */
public final class Mod {
    public UIBackend backend;
    public ProgressBar progressBar;
    public TextView titleView;
    public Button stopButton;
    public boolean visible = true;
    public String currentUrl = null;
    public String currentTitle = null;
    public RegistrationStatusHandler session = null;
    public String udn;
    public String modelName;
    public boolean startOnResume = true;

    /**
     * Stops the current session and clears it.
     */
    public final void stop() {

        // The session is stopped, then detached from Send, and released only after Send no longer
        // holds it. The field is cleared last.
        if (session != null) {
            session.stop();
        }

        Send.stop();
        Send.setSession((RegistrationStatusHandler) null);

        if (session != null) {
            session.release();
        }

        session = null;
    }

    /**
     * Hands the session over and starts the playback service.
     */
    public final void start() {
        // The session is handed to Send before the service starts. It may be null if stop() has
        // run.
        Send.setSession(session);
        backend.startService(new Intent(backend, RService.class));
    }

    /**
     * Update local state on the visible interface.
     *
     * @param progress
     *              The progress to indicate with the progress bar.
     * @param title
     *              The title to show.
     * @param stop
     *              True if the stop button should be displayed.
     */
    public final void update(int progress, String title, boolean stop) {
        progressBar.setProgress(progress);
        titleView.setText(title);
        // GONE rather than INVISIBLE, so the hidden button takes no layout space.
        stopButton.setVisibility(stop ? Button.VISIBLE : Button.GONE);
    }
}
