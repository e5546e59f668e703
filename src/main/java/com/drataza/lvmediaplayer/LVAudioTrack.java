package com.drataza.lvmediaplayer;

/**
 * Audio track descriptor. The native layer creates these for LVMediaPlayer.getAudioTracks().
 */
public class LVAudioTrack {
}
