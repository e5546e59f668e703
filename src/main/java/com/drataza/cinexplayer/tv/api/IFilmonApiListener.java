package com.drataza.cinexplayer.tv.api;

/**
 * Answers of FilmonApiHelper. They come on the main thread.
 */
public interface IFilmonApiListener {

	/** The session key of the TV service, or null when the service gave none. */
	void onInitResponseRecvd(String sessionKey);

	/**
	 * The HLS stream URL and title of channelId; streamUrl is null when the channel has no
	 * stream this app can play.
	 */
	void onReceiveChannelStream(String streamUrl, String channelTitle, String channelId);

	/** The service could not be reached or answered with something unreadable. */
	void onError();
}
