package com.drataza.cinexplayer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

/**
 * The vertical scroller of the browser's folder sections. A mostly horizontal drag is left to
 * the child under the finger (the folders' horizontal lists); only a mostly vertical drag
 * scrolls. While disabled it takes every touch and does nothing with it, so neither it nor its
 * children react.
 */
public class CustomScrollView extends ScrollView {

	private final int touchSlop;
	private float downX;
	private float downY;
	private boolean horizontalDrag;

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!isEnabled())
			return true;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			horizontalDrag = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (horizontalDrag)
				return false;
			float dx = Math.abs(ev.getX() - downX);
			float dy = Math.abs(ev.getY() - downY);
			if (dx > touchSlop && dx > dy) {
				// Once a drag is found to be horizontal it stays with the child to its end.
				horizontalDrag = true;
				return false;
			}
			break;
		default:
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isEnabled())
			return true;
		return super.onTouchEvent(ev);
	}
}
