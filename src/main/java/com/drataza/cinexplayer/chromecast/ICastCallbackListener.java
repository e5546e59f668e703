/*
 * Callbacks CastManager makes to report connection, load, pause, resume and idle events.
 */
package com.drataza.cinexplayer.chromecast;

public interface ICastCallbackListener {
    void onConnected();
    void onConnectionFailed();
    void onLoadSuccess();
    void onLoadFailed();
    void onPauseSuccess();
    void onResumeSuccess();
    void onIdle(int idleReason);
}
