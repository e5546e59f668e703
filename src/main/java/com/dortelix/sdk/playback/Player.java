/*
 * Mirrors the service's player state on the client. dispatch decodes each pushed Message into the
 * matching field, then calls the matching hook on every listener that is still referenced. The
 * command methods only send messages to the service and never touch the local fields, so a getter
 * shows the last value the service pushed, not the last one requested. Every instance registers
 * itself in a shared static list so releaseAll can wipe all of them together.
 */
package com.dortelix.sdk.playback;

import android.os.Message;

import com.dortelix.sdk.ZappoTVMediaItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The client's view of the service's player: it keeps the state that the service pushes, tells
 * the listeners of each change, and sends the user's commands to the service.
 */
public final class Player {
	/**
	 * Shared by all instances and guarded by its own monitor; the constructor adds to it and only
	 * releaseAll empties it.
	 */
	private static final List<Player> players = new ArrayList<Player>();

	private final ZappoTVController2 controller;
	/**
	 * Weak references let listeners be collected; dispatch skips cleared ones but never removes
	 * them from the set.
	 */
	private final Set<WeakReference<ZappoTVController2.Listener>> listeners;

	private List<BRecv> playlist = null;
	private BRecv currentMedia = null;
	/**
	 * -1 means no item is selected yet; releaseAll resets it to this value.
	 */
	private int currentIndex = -1;
	private int position = 0;
	/**
	 * Reported until the first MSG_UPDATE_VOLUME arrives.
	 */
	private int volume = 50;
	private boolean muted = false;
	private PlaybackState transportState = null;
	private TransportStatus status = null;
	private PlaybackManager.RepeatMode repeatMode = PlaybackManager.RepeatMode.OFF;

	public Player(ZappoTVController2 controller, Set<WeakReference<ZappoTVController2.Listener>> listeners) {
		this.controller = controller;
		this.listeners = listeners;
		synchronized (players) {
			players.add(this);
		}
	}

	/** Forgets every player's state; the SDK is shutting down. */
	public static void releaseAll() {
		synchronized (players) {
			for (Player player : players) {
				player.playlist = null;
				player.currentMedia = null;
				player.currentIndex = -1;
			}
			players.clear();
		}
	}

	/** Stores an update from the service and tells the listeners. */
	@SuppressWarnings("unchecked")
	public void dispatch(Message message) {
		// An index that fromIndex does not know drops the message silently, with no listener call.
		ZappoTVController2.MessageType type = ZappoTVController2.MessageType.fromIndex(message.what);
		if (type == null) {
			return;
		}
		// The first switch stores the value, and any type without a case returns, so the listener
		// switch below only ever sees types stored here.
		try {
			switch (type) {
			case MSG_UPDATE_PLAYLIST:
				playlist = (List<BRecv>) MessageCodec.read(message);
				break;
			case MSG_UPDATE_CURRENT_MEDIAITEM:
				currentMedia = (BRecv) MessageCodec.read(message);
				break;
			case MSG_UPDATE_TRANSPORT_STATE:
				transportState = (PlaybackState) MessageCodec.read(message);
				break;
			case MSG_UPDATE_TRANSPORT_STATUS:
				status = (TransportStatus) MessageCodec.read(message);
				break;
			case MSG_UPDATE_LOOPMODE:
				repeatMode = (PlaybackManager.RepeatMode) MessageCodec.read(message);
				break;
			case MSG_UPDATE_VOLUME:
				// Scalar updates travel in arg1 rather than through MessageCodec.
				volume = message.arg1;
				break;
			case MSG_UPDATE_TIME:
				position = message.arg1;
				break;
			case MSG_UPDATE_POSITION:
				currentIndex = message.arg1;
				break;
			case MSG_UPDATE_MUTE:
				// Any non-zero arg1 counts as muted, matching the 1/0 that setMuted sends.
				muted = message.arg1 != 0;
				break;
			default:
				return;
			}
		} catch (Exception e) {
			// A payload that fails to decode or cast is logged, keeps the old value and reaches no
			// listener.
			Logger2.getLogger(Player.class).warn("Cannot read " + type, e);
			return;
		}
		for (WeakReference<ZappoTVController2.Listener> reference : listeners) {
			ZappoTVController2.Listener l = reference.get();
			if (l == null) {
				continue;
			}
			switch (type) {
			case MSG_UPDATE_PLAYLIST:
				l.onPlaylistUpdate();
				break;
			case MSG_UPDATE_CURRENT_MEDIAITEM:
				l.onCurrentItemUpdate();
				break;
			case MSG_UPDATE_TRANSPORT_STATE:
				l.onTransportStateUpdate();
				break;
			case MSG_UPDATE_TRANSPORT_STATUS:
				l.onTransportStatusUpdate();
				break;
			case MSG_UPDATE_LOOPMODE:
				l.onLoopModeUpdate(repeatMode);
				break;
			case MSG_UPDATE_VOLUME:
				l.onVolumeUpdate();
				break;
			case MSG_UPDATE_TIME:
				l.onTimeUpdate();
				break;
			case MSG_UPDATE_POSITION:
				l.onPositionUpdate();
				break;
			// Only MSG_UPDATE_MUTE can reach this default, since every other type returned in the
			// first switch.
			default:
				l.onMuteUpdate();
				break;
			}
		}
	}

	/** Plays the items on the selected renderer, from the given one. */
	public void watch(List<ZappoTVMediaItem> items, int position, String source) {
		// Each item is wrapped with its list position as its index, so the entries keep the
		// caller's order.
		ArrayList<BRecv> entries = new ArrayList<BRecv>(items.size());
		for (int i = 0; i < items.size(); i++) {
			BRecv entry = new BRecv(items.get(i));
			entry.setIndex(i);
			entries.add(entry);
		}
		// The start position goes as the int argument beside the entries-and-source payload; for
		// example, watch(threeItems, 1, src) asks to start at the second item.
		controller.sendToServersWithPayload(BMain.ServerMessage.MSG_WATCH, new Object[] {entries, source}, position);
	}

	/** Selects the renderer and plays the device test video on it. */
	public void selectRenderer(String udn) {
		controller.selectRenderer(udn);
		send(BMain.ServerMessage.MSG_PLAY_TEST);
	}

	public void play() {
		send(BMain.ServerMessage.MSG_PLAY);
	}

	public void pause() {
		send(BMain.ServerMessage.MSG_PAUSE);
	}

	public void stop() {
		send(BMain.ServerMessage.MSG_STOP);
	}

	public void playNext() {
		send(BMain.ServerMessage.MSG_NEXT);
	}

	public void playPrevious() {
		send(BMain.ServerMessage.MSG_PREVIOUS);
	}

	/** Seeks to the position, in seconds. */
	public void seek(int seconds) {
		// Commands that carry a value send the type's ordinal plus the value as its argument;
		// seek(90) asks for 1:30 in.
		controller.sendToServersWithArg(BMain.ServerMessage.MSG_SEEK.ordinal(), seconds);
	}

	/** The service stops polling the renderer; nothing shows its state any more. */
	public void stopUpdates() {
		send(BMain.ServerMessage.MSG_STOP_UPDATES);
	}

	/**
	 * Leaves the volume field untouched; getVolume changes only when the service pushes
	 * MSG_UPDATE_VOLUME back.
	 */
	public void setVolume(int volume) {
		controller.sendToServersWithArg(BMain.ServerMessage.MSG_VOLUME.ordinal(), volume);
	}

	public int getVolume() {
		return volume;
	}

	public void setMuted(boolean muted) {
		controller.sendToServersWithArg(BMain.ServerMessage.MSG_MUTE.ordinal(), muted ? 1 : 0);
	}

	public boolean isMuted() {
		return muted;
	}

	public void setRepeatMode(PlaybackManager.RepeatMode mode) {
		// mode must be non-null, and only its ordinal is sent, so the enum's order must match what
		// the service expects.
		controller.sendToServersWithArg(BMain.ServerMessage.MSG_LOOPMODE.ordinal(), mode.ordinal());
	}

	public PlaybackManager.RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public List<BRecv> getPlaylist() {
		return playlist;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public BRecv getCurrentMedia() {
		return currentMedia;
	}

	/** @return the playing time in seconds */
	public int getPosition() {
		return position;
	}

	public PlaybackState getTransportState() {
		return transportState;
	}

	public TransportStatus getStatus() {
		return status;
	}

	/**
	 * Commands without an argument send just the type's ordinal.
	 */
	private void send(BMain.ServerMessage type) {
		controller.sendToServersByType(type.ordinal());
	}
}
