/*
 * Keeps playback state in static fields shared across the SDK and pushes changes out through BMain
 * messages. Transport-state changes trigger playback events and autoplay through advance. Play,
 * next and previous requests run on controller as Security tasks that carry a playlist position,
 * and controller must be assigned before any of these paths runs. Navigation either wraps through
 * the playlist in order or follows a precomputed shuffle order. resolveUriChecked rewrites a media
 * URI and, when a proxy is needed, points it at the local HTTP server.
 */
package com.dortelix.sdk.playback;

import com.dortelix.sdk.ZappoTVMediaItem;
import com.dortelix.sdk.playback.ZappoTVController2.MessageType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

@SuppressWarnings("javadoc")
public class PlaybackManager {

	/**
	 * Index into playlist of the current item, -1 before any play; getPosition hides it while the
	 * playlist is null or empty.
	 */
	private static int  position = -1;
	private static String time = "00:00:00";
	private static int volume = 50;
	private static boolean muted = false;
	private static RepeatMode loopMode = RepeatMode.OFF;
	private static TransportStatus transportStatus;
	private static List<BRecv> playlist;
	private static BRecv currentItem;
	private static PlaybackState transportState = null;
	private static PlaybackState previousState = null;
	/**
	 * Holds one of three values: null, true or false. null blocks watchPlay and playTestItem and
	 * idles the controller; true and false pick different checks in watchPlay and
	 * sendCurrentIfNeeded.
	 */
	private static Boolean deviceSelected = null;
	/**
	 * Runs the play and stop tasks; every play, next, previous and autoplay path dereferences it.
	 */
	public static Vol controller;

	private static final Class<?> logClass = PlaybackManager.class;
	public static boolean proxyActive = false;
	
	/**
	 * With a null device, the profile check short-circuits, so any request with autoplayStarted
	 * set goes through the proxy.
	 */
	public static String resolveUri(ZappoTVMediaItem item, boolean autoplayStarted) {
		return resolveUriChecked(item, autoplayStarted, null);
	}
	
	/**
	 * Follows redirects, swaps &el=standard for &el=videos, then decides on the proxy. A proxy is
	 * used for VIDEOSTREAM items, or when autoplayStarted is set and there is no device, the
	 * profile is not filtered on CheckHTTPServerDLNASupport, or the URL lacks DLNA content
	 * features. Example: an autoplay request with a filtered profile and a URL that has content
	 * features returns the redirected URL unchanged.
	 */
	public static String resolveUriChecked(ZappoTVMediaItem item, boolean autoplayStarted, Device2<String,DeviceInfo,Main> device) {
		Logger2.getLogger(logClass).debug("Uri0: " + item.getURI());

		String uri = item.getURI();
		boolean isVideoPlaylist = ZappoTVMediaItem.MediaType.VIDEOSTREAM == item.getMediaType();
		Logger2.getLogger(logClass).debug("Uri1: " + uri);
	
		String hostAndPort = NetworkUtils.getLocalIpAddress();
	
		String url = NetworkUtils.resolveRedirectUrl(uri);
		
		// Ask for the "videos" variant instead of the "standard" one
		String fixedUrl = url.replace("&el=standard", "&el=videos");
		url = fixedUrl;
	
		if (isVideoPlaylist || (autoplayStarted && (device == null || !device.profile.isFiltered("CheckHTTPServerDLNASupport") || !NetworkUtils.hasDlnaContentFeatures(url)))) {
			Logger2.getLogger(logClass).debug("Using proxy");
			proxyActive = true;

			if (BMain.httpServer != null) {
				BMain.httpServer.start();
			}
			
			String httpHeader = String.format("http://%1$s", hostAndPort);
			
			if (!isVideoPlaylist && url.startsWith(httpHeader)) {
				// HTTP Server not needed
			} else {
				String streamToken = null;
				
				if (isVideoPlaylist) {
					streamToken = PlaylistParser.registerPlaylist(url);
				} else {
					streamToken = StreamRelay.buildCacheKey(url, item.getMediaType());
				}
				url = String.format("%1$s:%2$s/%3$s", httpHeader, RegMain.port, streamToken);
			}
		}
	
		Logger2.getLogger(logClass).debug("uri2: " + url);

		return url;
	}
	
	public enum RepeatMode {
		OFF, LOOP_1, LOOP_PLAYLIST, SHUFFLE;
		
		/**
		 * An unknown ordinal falls back to OFF, e.g. 2 gives LOOP_PLAYLIST while 7 gives OFF.
		 */
		public static RepeatMode fromOrdinal(int ordinal) {
			for (RepeatMode loopMode : RepeatMode.values()) {
				if (loopMode.ordinal() == ordinal) {
					return loopMode;
				}
			}
			return RepeatMode.OFF;
		}
	}

	public static BRecv getCurrentItem() {
		return currentItem;
	}

	public static void setCurrentItem(BRecv currentItem) {
		PlaybackManager.currentItem = currentItem;
	}

	public static List<BRecv> getPlaylist() {
		return playlist;
	}

	/**
	 * Broadcasts even a null playlist, as reset relies on.
	 */
	public static void setPlaylist(List<BRecv> playlist) {
		PlaybackManager.playlist = playlist;
		BMain.sendObject(MessageType.MSG_UPDATE_PLAYLIST, playlist, 0);
	}

	public static int  getPosition() {
		return (playlist != null && playlist.size() > 0) ? position : -1;
	}

	public static void setPosition(int position) {
		PlaybackManager.position = position;
		BMain.sendValue(MessageType.MSG_UPDATE_POSITION, position);
	}

	/**
	 * oldState and previousState both hold the prior value, and only a real change triggers
	 * events. PLAYING after PAUSED_PLAYBACK is a resume and sends no start event. STOPPED after
	 * playing or paused sends the finished event, then autoplays a non-image item when any prior
	 * state existed, then releases the stream if needed.
	 */
	public static void setTransportState(PlaybackState transportState) {
		PlaybackState oldState = PlaybackManager.transportState;
		previousState = PlaybackManager.transportState;
		PlaybackManager.transportState = transportState;

		if (oldState != transportState) {
			BRecv item = PlaybackManager.currentItem;
			PlaybackState state = PlaybackManager.transportState;
			PlaybackState prevState = previousState;

			Logger2.getLogger(PlaybackManager.logClass).debug("+++++++++ State: " + state );

			switch (state)
			{
			case PLAYING:
				if (prevState != PlaybackState.PAUSED_PLAYBACK)
					BMain.sendEvent(ZappoTVController2.LocalyticsEvent.PLAYBACK_STARTED);
				break;
			case STOPPED:
				if (prevState == PlaybackState.PLAYING || prevState == PlaybackState.PAUSED_PLAYBACK)
					BMain.sendEvent(ZappoTVController2.LocalyticsEvent.PLAYBACK_FINISHED);
				if (item != null && item.getMediaType() != ZappoTVMediaItem.MediaType.IMAGE)
					if (prevState != null)
						advance(0);
				sendCurrentIfNeeded();
				break;
			}
			BMain.sendObject(MessageType.MSG_UPDATE_TRANSPORT_STATE, transportState, 0);
		}
	}

	public static PlaybackState getTransportState() {
		return transportState;
	}

	/**
	 * The message is sent only when the reference changes, so setting the same status object again
	 * is silent.
	 */
	public static void setTransportStatus(TransportStatus transportStatus) {
		TransportStatus oldStatus = PlaybackManager.transportStatus;
		PlaybackManager.transportStatus = transportStatus;

		if (oldStatus != transportStatus) {
			BMain.sendObject(MessageType.MSG_UPDATE_TRANSPORT_STATUS, transportStatus, 0);
		}
	}

	public static void setVolume(int volume) {

		int oldVolume = PlaybackManager.volume;
		PlaybackManager.volume = volume;
		if (oldVolume != volume) {
			BMain.sendValue(MessageType.MSG_UPDATE_VOLUME, volume);
		}
	}

	/**
	 * The time is kept as text and broadcast in seconds via MimeResolver.toSeconds, only when the
	 * text differs.
	 */
	public static void setTime(String time) {

		String oldTime = PlaybackManager.time;
		PlaybackManager.time = time;
		if (!oldTime.equals(time)) {
			BMain.sendValue(MessageType.MSG_UPDATE_TIME, MimeResolver.toSeconds(time));
		}
	}	

	public static String getTime() {
		return PlaybackManager.time;
	}

	/**
	 * Unlike volume, mute is broadcast on every call, even if it is unchanged.
	 */
	public static void setMute(boolean mute) {
		PlaybackManager.muted = mute;
		BMain.sendValue(MessageType.MSG_UPDATE_MUTE, mute ? 1 : 0);
	}

	/**
	 * Playlist and position are published before the shuffle order is built, because
	 * buildShuffleOrder seeds from position and reads the playlist size.
	 */
	private static void playFromList(List<BRecv> items, int position) {
		PlaybackManager.setPlaylist(items);
		PlaybackManager.setPosition(position);

		if (loopMode == RepeatMode.SHUFFLE) {
			buildShuffleOrder();
		}

		Logger2.getLogger(logClass).debug("play " + position + " from " + items.size());
		controller.execute(new Security(position), "Playback Controller - watch");
	}


	/**
	 * Plays only when a device is selected: true also requires registration, false requires a
	 * seekable current device profile; null is ignored silently and act is only logged.
	 */
	public static void watchPlay(List<BRecv> items, int position, String act) {
		Logger2.getLogger(logClass).debug("Watch command from: " + act);

		if (PlaybackManager.deviceSelected != null) {
			if ((deviceSelected && Base.getInstance().isRegistered()) ||
					(!deviceSelected && PlaybackController.getCurrentDevice().profile.isSeekable())) {
				PlaybackManager.playFromList(items, position);
			} else {
				Logger2.getLogger(logClass).warn("Unregistered playback attempt!");
			}
		}
	}

	public static void playTestItem() {
		Logger2.getLogger(logClass).debug("Test play command");

		// Forces OFF so the single test item stops when it ends instead of repeating.
		PlaybackManager.setLoopMode(RepeatMode.OFF);

		BRecv item = new BRecv(BMain.testMediaUri);
		item.setMIMEType("video/mp4");
		item.setType(ZappoTVMediaItem.MediaType.VIDEO);
		item.setIndex(0);

		List<BRecv> items = new ArrayList<BRecv>(1);
		items.add(item);

		if (PlaybackManager.deviceSelected != null) {
			PlaybackManager.playFromList(items, 0);
		}
	}

	public static Boolean getDeviceSelected() {
		return deviceSelected;
	}

	public static void setDeviceSelected(Boolean deviceSelected) {
		if (deviceSelected == null) {
			// This runs before the current device is cleared, because sendCurrentIfNeeded may read
			// it together with the old deviceSelected value.
			sendCurrentIfNeeded();
			Logger2.getLogger(logClass).debug("Deselecting device.");
			PlaybackController.setCurrentDevice(null);
			Base.setSelectedUdn(null);
		}
		PlaybackManager.deviceSelected = deviceSelected;
		PlaybackManager.controller.setIdle(deviceSelected == null);
	}

	/**
	 * Unlike setDeviceSelected(null), this does not change the controller's idle flag or release
	 * the current stream.
	 */
	public static void reset() {
		PlaybackManager.setPlaylist(null);
		PlaybackManager.deviceSelected = null;
	}

	/**
	 * Resends every tracked value whether or not it changed; the current item is left to
	 * sendCurrentItem.
	 */
	public static void sendAllStatus() {
		BMain.sendObject(MessageType.MSG_UPDATE_TRANSPORT_STATE, transportState, 0);
		BMain.sendObject(MessageType.MSG_UPDATE_TRANSPORT_STATUS, transportStatus, 0);
		BMain.sendValue(MessageType.MSG_UPDATE_VOLUME, volume);
		BMain.sendValue(MessageType.MSG_UPDATE_MUTE, muted ? 1 : 0);

		BMain.sendValue(MessageType.MSG_UPDATE_TIME, MimeResolver.toSeconds(time));
		BMain.sendObject(MessageType.MSG_UPDATE_PLAYLIST, playlist, 0);
		BMain.sendValue(MessageType.MSG_UPDATE_POSITION, position);
		BMain.sendObject(MessageType.MSG_UPDATE_LOOPMODE, loopMode, 0);
	}

	public static void sendCurrentItem() {
		BMain.sendObject(MessageType.MSG_UPDATE_CURRENT_MEDIAITEM, currentItem, 1);
	}

	/**
	 * Each switch to SHUFFLE with a playlist rebuilds the order, starting from the current
	 * position.
	 */
	public static void setLoopMode(RepeatMode loopMode) {
		PlaybackManager.loopMode = loopMode;
		if (loopMode == RepeatMode.SHUFFLE && PlaybackManager.playlist != null) {
			buildShuffleOrder();
		}
		BMain.sendObject(MessageType.MSG_UPDATE_LOOPMODE, loopMode, 0);
	}


	// mode 0: autoplay after the item ended, mode 1: explicit "next"
	private static void advance(int mode) {
		int position = PlaybackManager.position;

		RepeatMode loopMode = PlaybackManager.loopMode;

		// An explicit next turns every non-shuffle mode into LOOP_PLAYLIST, so next wraps even
		// under OFF or LOOP_1.
		switch (mode) {
		case 1:
			if (loopMode != RepeatMode.SHUFFLE) {
				loopMode = RepeatMode.LOOP_PLAYLIST;
			}
			break;
		}

		// OFF stops playback, LOOP_1 replays the same position, and LOOP_PLAYLIST wraps, e.g.
		// position 4 of 5 becomes 0.
		switch (loopMode) {
		case OFF:
			controller.execute(new StopTask(), "Playback Controller - stop");
			return;
		case LOOP_1:
			break;
		case LOOP_PLAYLIST:
			position = (position + 1) % PlaybackManager.playlist.size();
			break;
		case SHUFFLE:
			// Steps through the precomputed order and wraps at its end.
			PlaybackManager.shuffleIndex = (PlaybackManager.shuffleIndex + 1) % shuffleOrder.size();
			position = shuffleOrder.get(shuffleIndex);
			break;
		}

		controller.execute(new Security(position), "Playback Controller - " + (mode == 0 ? "autoplay" : "next"));
	}

	public static void playNext() {
		advance(1);
	}

	/**
	 * Adding the size before the modulo keeps the result non-negative: position 0 of 5 gives
	 * (0+5-1)%5 = 4; shuffle steps back through its order the same way.
	 */
	public static void playPrevious() {
		int position;
		switch (loopMode) {
		case SHUFFLE:
			PlaybackManager.shuffleIndex = (PlaybackManager.shuffleIndex + shuffleOrder.size() - 1) % shuffleOrder.size();
			position = shuffleOrder.get(shuffleIndex);
			break;
		default:
			position = (PlaybackManager.position + PlaybackManager.playlist.size() - 1) % PlaybackManager.playlist.size();
			break;
		}
		controller.execute(new Security(position), "Playback Controller - prev");
	}

	/**
	 * Leaves playlist, position, volume, mute and loop mode unchanged and broadcasts nothing.
	 */
	public static void clearState() {
		PlaybackManager.transportState = null;
		PlaybackManager.previousState = null;
		PlaybackManager.transportStatus = null;
		PlaybackManager.time = "00:00:00";
	}


	private static List<Integer> shuffleOrder;
	private static int shuffleIndex = 0;
	private static Random random = new Random();


	/**
	 * The order starts at the current position and chains rounds, each holding every other index
	 * once. Each round excludes the previous round's last index, so no index plays twice in a row.
	 * With 3 items, each round adds 2 entries, and the loop stops after 150 rounds at size 301
	 * with cycles 151. A one-item playlist yields [0].
	 */
	private static void buildShuffleOrder() {

		List<Integer> order = new ArrayList<Integer>();

		int size = 0;
		int cycles = 1;

		order.add(PlaybackManager.position);
		size++;

		int lastIndex = PlaybackManager.position;

		// Chain shuffled rounds until the order is long enough
		while (!(size > 5000 || (cycles > 10 && size > 300))) {

			List<Integer> shuffle = shuffleExcluding(lastIndex);
			if (shuffle.isEmpty()) {
				// Nothing left to add, the order would never grow
				break;
			}

			lastIndex = shuffle.get(shuffle.size() - 1);

			order.addAll(shuffle);
			size += shuffle.size();

			cycles++;
		}

		List<Integer> shuffle = shuffleExcluding(lastIndex);
		// The final round also drops the start position (removed by value, not index), so wrapping
		// from the end back to the first entry does not repeat an item.
		shuffle.remove((Object)PlaybackManager.position);

		order.addAll(shuffle);
		size += shuffle.size();

		shuffleOrder = order;
		shuffleIndex = 0;
	}

	/**
	 * Returns every playlist index except index, in random order, e.g. size 4 with index 1 gives a
	 * permutation of 0, 2 and 3; an index outside the range excludes nothing.
	 */
	private static List<Integer> shuffleExcluding(int index) {
		List<Integer> order = new ArrayList<Integer>(PlaybackManager.playlist.size());

		int size = PlaybackManager.playlist.size();

		for (int i = 0; i < size; i++) {
			if (i != index) {
				order.add(i);
			}
		}

		Collections.shuffle(order, random);
		return order;
	}


	/**
	 * Releases the current item from the local HTTP server when it is a VIDEOSTREAM, or when
	 * deviceSelected is false and the current device profile reports isRunning.
	 */
	private static void sendCurrentIfNeeded() {
		if (currentItem != null && (currentItem.getMediaType() == ZappoTVMediaItem.MediaType.VIDEOSTREAM
				|| (deviceSelected != null && !deviceSelected && PlaybackController.getCurrentDevice().profile.isRunning())))
		{
			BMain.httpServer.release(currentItem);
		}
	}

}
