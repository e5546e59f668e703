/*
 * Stand-in for android.support.v7.app.MediaRouteActionProvider of the Support Library
 * mediarouter-v7, which no package registry serves: the action provider of a menu item
 * (app:actionProviderClass) whose action view is a MediaRouteButton.
 */
package android.support.v7.app;

import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.view.View;

public class MediaRouteActionProvider extends ActionProvider {

	private MediaRouteSelector mSelector = null;
	private MediaRouteButton mButton = null;

	public MediaRouteActionProvider(Context context) {
		super(context);
	}

	public void setRouteSelector(MediaRouteSelector selector) {
		mSelector = selector;
		if (mButton != null) {
			mButton.setRouteSelector(selector);
		}
	}

	/** The button made by onCreateActionView, or null before that. */
	public MediaRouteButton getMediaRouteButton() {
		return mButton;
	}

	@Override
	public View onCreateActionView() {
		mButton = new MediaRouteButton(getContext());
		mButton.setRouteSelector(mSelector);
		return mButton;
	}
}
