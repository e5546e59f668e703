package com.drataza;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * Video target of the LV engine: the engine renders into this view's Surface, in the 2D or
 * stereoscopic 3D display that the view is set to.
 */
public class LVSurfaceView extends SurfaceView {

	/** How the decoded picture is shown. */
	public enum renderDisplay {
		DISPLAY_2D, DISPLAY_3D_Anaglyph, DISPLAY_3D_Grilli
	}

	private renderDisplay display = renderDisplay.DISPLAY_2D;

	public LVSurfaceView(Context context) {
		super(context);
	}

	public LVSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/*
	 * The activity's lifecycle reaches the view through these. The engine draws into the
	 * SurfaceView's own Surface, which the SurfaceHolder callbacks already follow, so they need
	 * no work of their own here.
	 */
	public void onCreate() {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void setRendererDisplay(renderDisplay display) {
		this.display = display;
	}
}
