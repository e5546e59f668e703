package com.drataza.cinexplayer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

/**
 * A Button that clicks once on release after a short press, and keeps clicking while it is held:
 * the first repeat comes after INITIAL_DELAY ms, the next ones every REPEAT_INTERVAL ms. A press
 * that repeated does not click again on release.
 */
public class AutoRepeatButton extends Button {

	private static final long INITIAL_DELAY = 400;
	private static final long REPEAT_INTERVAL = 100;

	private boolean repeated = false;

	private final Runnable repeatClick = new Runnable() {
		public void run() {
			if (isPressed() && isEnabled()) {
				repeated = true;
				performClick();
				postDelayed(this, REPEAT_INTERVAL);
			}
		}
	};

	public AutoRepeatButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			repeated = false;
			removeCallbacks(repeatClick);
			postDelayed(repeatClick, INITIAL_DELAY);
			break;
		case MotionEvent.ACTION_UP:
			removeCallbacks(repeatClick);
			if (repeated) {
				// The held press already clicked: end it as a cancel so that no further click
				// comes from the release.
				repeated = false;
				MotionEvent cancel = MotionEvent.obtain(event);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				boolean handled = super.onTouchEvent(cancel);
				cancel.recycle();
				return handled;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(repeatClick);
			repeated = false;
			break;
		default:
			break;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(repeatClick);
		super.onDetachedFromWindow();
	}
}
