package com.dortelix.sdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An ImageButton that cycles through states, each with its own icon (stateIcons.get(state)). A
 * click moves to the next enabled state before the OnClickListener runs, so the listener reads the
 * new state.
 */
public class MultiStateImageButton extends ImageButton {

    private final List<Integer> stateIcons;
    private Set<Integer> enabledStates = new HashSet<Integer>();
    protected int currentState = -1;

    public MultiStateImageButton(Context context, AttributeSet attrs, int defStyle, List<Integer> stateIcons) {
        super(context, attrs, defStyle);
        this.stateIcons = new ArrayList<Integer>(stateIcons);
    }

    public MultiStateImageButton(Context context, AttributeSet attrs, List<Integer> stateIcons) {
        super(context, attrs);
        this.stateIcons = new ArrayList<Integer>(stateIcons);
    }

    /**
     * Limits the states a click cycles through. When the current state is not among them, the
     * button switches to preferredState (or, if that is not allowed either, the lowest allowed).
     */
    public void setEnabledStates(Set<Integer> allowed, int preferredState) {
        enabledStates = new HashSet<Integer>(allowed);
        if (!enabledStates.contains(currentState)) {
            int state = preferredState;
            if (!enabledStates.contains(state)) {
                state = -1;
                for (int i = 0; i < stateIcons.size(); i++) {
                    if (enabledStates.contains(i)) {
                        state = i;
                        break;
                    }
                }
            }
            if (state >= 0) {
                setCurrentState(state);
            }
        }
    }

    public void setCurrentState(int state) {
        if (state < 0 || state >= stateIcons.size()) {
            return;
        }
        currentState = state;
        setImageResource(stateIcons.get(state));
    }

    @Override
    public boolean performClick() {
        advance();
        return super.performClick();
    }

    /** Moves to the next enabled state in index order, wrapping around. */
    private void advance() {
        int count = stateIcons.size();
        for (int step = 1; step <= count; step++) {
            int candidate = (currentState + step + count) % count;
            if (enabledStates.contains(candidate)) {
                setCurrentState(candidate);
                return;
            }
        }
    }
}
