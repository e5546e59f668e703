/*
 * An image button that steps through playback repeat modes and uses each mode's ordinal as its
 * state index. A static icon list and three sets of allowed ordinals are handed to the superclass.
 * The playlist length picks which set is enabled, and the mode setters and the getter translate
 * between RepeatMode values and those ordinals.
 */
package com.dortelix.sdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Toast;

import com.dortelix.R;
import com.dortelix.sdk.playback.PlaybackManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class AutoplayButton extends MultiStateImageButton {
    /**
     * Built by walking RepeatMode.values() in declaration order, so the icon at index i belongs to
     * the mode whose ordinal is i. A mode not named in the switch still gets the off icon, which
     * keeps every later index aligned.
     */
    private static final ArrayList<Integer> stateIcons = new ArrayList<Integer>() {{
        for(PlaybackManager.RepeatMode mode : PlaybackManager.RepeatMode.values()) {
            int res;
            switch(mode) {
                case OFF: res = R.drawable.ztv_playback_loop_off; break;
                case LOOP_1: res = R.drawable.ztv_playback_loop_1; break;
                case LOOP_PLAYLIST: res = R.drawable.ztv_playback_loop_all; break;
                case SHUFFLE: res = R.drawable.ztv_playback_loop_shuffle; break;
                default: res = R.drawable.ztv_playback_loop_off;
            }
            add(res);
        }
    }};
    /**
     * Allowed state ordinals per playlist size. The two-track set drops SHUFFLE, and the one-track
     * set also drops LOOP_PLAYLIST.
     */
    private static final Set<Integer> singleTrackStates = new HashSet<Integer>() {{
        add(PlaybackManager.RepeatMode.OFF.ordinal());
        add(PlaybackManager.RepeatMode.LOOP_1.ordinal());
    }};
    private static final Set<Integer> twoTrackStates = new HashSet<Integer>() {{
        add(PlaybackManager.RepeatMode.OFF.ordinal());
        add(PlaybackManager.RepeatMode.LOOP_1.ordinal());
        add(PlaybackManager.RepeatMode.LOOP_PLAYLIST.ordinal());
    }};
    private static final Set<Integer> multiTrackStates = new HashSet<Integer>() {{
        add(PlaybackManager.RepeatMode.OFF.ordinal());
        add(PlaybackManager.RepeatMode.LOOP_1.ordinal());
        add(PlaybackManager.RepeatMode.LOOP_PLAYLIST.ordinal());
        add(PlaybackManager.RepeatMode.SHUFFLE.ordinal());
    }};

    public AutoplayButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle, stateIcons);
        applyInitialStates();
    }

    public AutoplayButton(Context context, AttributeSet attrs) {
        super(context, attrs, stateIcons);
        applyInitialStates();
    }

    /**
     * Before any playlist length is known, all four modes are allowed and LOOP_PLAYLIST is passed
     * as the second argument, matching the default branch of setPlaylistLength.
     */
    private void applyInitialStates() {
        setEnabledStates(multiTrackStates, PlaybackManager.RepeatMode.LOOP_PLAYLIST.ordinal());
    }

    /**
     * Chooses the allowed set by size: 1 gives OFF and LOOP_1 with OFF passed, and 2 adds
     * LOOP_PLAYLIST. Any other value, including 0 or a negative length, takes the full four-mode
     * set, the same as 3 or more.
     */
    public final void setPlaylistLength(int length) {
        switch(length) {
            case 1:
                setEnabledStates(singleTrackStates, PlaybackManager.RepeatMode.OFF.ordinal());
                break;
            case 2:
                setEnabledStates(twoTrackStates, PlaybackManager.RepeatMode.LOOP_PLAYLIST.ordinal());
                break;
            default:
                setEnabledStates(multiTrackStates, PlaybackManager.RepeatMode.LOOP_PLAYLIST.ordinal());
                break;
        }
    }

    public final void setState(PlaybackManager.RepeatMode mode) {
        setCurrentState(mode.ordinal());
    }

    public final void setStateAndShowToast(PlaybackManager.RepeatMode mode) {
        // Captured before setState so the comparison below still sees the previous state; a mode
        // equal to the current one shows no toast.
        int oldState = currentState;
        setState(mode);
        if(mode.ordinal() != oldState) {
            Context c = getContext();
            int text;
            switch(mode) {
                case LOOP_1:
                    text = R.string.ztv_ap_loop_1; break;
                case LOOP_PLAYLIST:
                    text = R.string.ztv_ap_loop_all; break;
                case SHUFFLE:
                    text = R.string.ztv_ap_random; break;
                // OFF, and any mode not listed above, falls back to the off message.
                default:
                    text = R.string.ztv_ap_off;
            }
            Toast.makeText(c, text, Toast.LENGTH_SHORT).show();
        }
    }

    public final PlaybackManager.RepeatMode getState() {
        return PlaybackManager.RepeatMode.fromOrdinal(currentState);
    }
}
