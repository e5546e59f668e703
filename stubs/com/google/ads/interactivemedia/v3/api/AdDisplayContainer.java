/*
 * Stand-in for com.google.ads.interactivemedia.v3.api.AdDisplayContainer of the Google IMA SDK
 * v3: the app's ad player and the view group for ad UI. The stand-in shows no ad in them.
 */
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

public final class AdDisplayContainer {

	private VideoAdPlayer mPlayer;
	private ViewGroup mAdContainer;

	AdDisplayContainer() {
	}

	public void setPlayer(VideoAdPlayer player) {
		mPlayer = player;
	}

	public void setAdContainer(ViewGroup container) {
		mAdContainer = container;
	}
}
