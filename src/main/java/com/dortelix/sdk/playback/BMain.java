/*
 * Runs on the main looper and turns each client Message into calls on PlaybackManager,
 * PlaybackController, Base or PlaybackManager.controller. Connected clients are kept as a
 * Messenger and its package at the same index of two lists, changed only under the clients lock.
 * Broadcasts copy that list and send outside the lock. The first connect builds the proxy, the
 * controller and the UPnP stack, and stop() tears them down. The upnp field tells whether they are
 * running.
 */
package com.dortelix.sdk.playback;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.dortelix.sdk.playback.ZappoTVController2.MessageType;
import com.dortelix.sdk.service.ZappoTVService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The service's side of the client protocol. It handles what the clients send (connect -1,
 * disconnect -2, AirPlay password -8 and the ServerMessage commands), starts the service's parts
 * for the first client and stops them with the last, and sends every state change to all clients
 * (sendObject, sendValue).
 */
public final class BMain extends Handler {

	/** Commands from a client; the ordinal is the Message.what. */
	public enum ServerMessage {
		/**
		 * Constant order is the wire protocol: each ordinal is the Message.what a client sends, so
		 * MSG_RENDERER_SELECT is 0 and MSG_PLAY is 4, and inserting a constant renumbers every
		 * later one.
		 */
		MSG_RENDERER_SELECT, MSG_UPDATE_RENDERER_REGISTRATION_STATUS, MSG_WATCH, MSG_PLAY_TEST, MSG_PLAY,
		MSG_PAUSE, MSG_STOP, MSG_NEXT, MSG_PREVIOUS, MSG_SEEK, MSG_VOLUME, MSG_MUTE, MSG_LOOPMODE,
		MSG_START_UPDATES, MSG_STOP_UPDATES;

		/** Returns null for a value that is no ordinal. */
		public static ServerMessage fromIndex(int index) {
			for (ServerMessage type : values())
				if (index == type.ordinal())
					return type;
			return null;
		}
	}

	private static final Class<?> logClass = BMain.class;
	/**
	 * Parallel to clients: a Messenger and the package that connected it share an index, so both
	 * lists must change together, under the clients lock.
	 */
	private static final List<Messenger> clients = new ArrayList<Messenger>();
	private static final List<String> clientPackages = new ArrayList<String>();

	/** The streaming proxy, while the service runs. */
	public static RegMain httpServer = null;
	/** The video that the device test plays. */
	public static String testMediaUri = null;
	/** The app's session token, with which renderers are looked up at the device directory. */
	public static String appKey = null;

	private final ZappoTVService service;
	private PlaybackController upnp = null;

	public BMain(ZappoTVService service) {
		// Bound to the main looper, so client messages are handled one at a time on the main
		// thread, whatever thread builds the handler.
		super(Looper.getMainLooper());
		this.service = service;
	}

	/** Sends an object to every client; what is the type's ordinal. */
	public static void sendObject(MessageType type, Object payload, int arg1) {
		Message message = Message.obtain(null, type.ordinal(), arg1, 0);
		try {
			MessageCodec.write(message, payload);
		} catch (IOException e) {
			Logger2.getLogger(logClass).warn("Cannot send " + type, e);
			return;
		}
		send(message);
	}

	/** Sends a number, as arg1, to every client. */
	public static void sendValue(MessageType type, int value) {
		send(Message.obtain(null, type.ordinal(), value, 0));
	}

	/** Sends an analytics event to every client: its ordinal under "event". */
	static void sendEvent(ZappoTVController2.LocalyticsEvent event) {
		Message message = Message.obtain(null, MessageType.MSG_SEND_LOCALYTICS_EVENT.ordinal());
		message.getData().putInt("event", event.ordinal());
		send(message);
	}

	private static void send(Message message) {
		List<Messenger> targets;
		synchronized (clients) {
			// The copy is taken under the lock and the sends happen outside it, so connect and
			// disconnect never wait on a send.
			targets = new ArrayList<Messenger>(clients);
		}
		for (Messenger client : targets) {
			try {
				client.send(Message.obtain(message));
			} catch (RemoteException e) {
				Logger2.getLogger(logClass).warn("Client gone");
			}
		}
	}

	@Override
	public void handleMessage(Message message) {
		// Control codes are handled before the lookup and need no controller, which is how the
		// first connect (-1) can create PlaybackManager.controller.
		switch (message.what) {
		case -1:
			connect(message);
			return;
		case -2:
			disconnect(message);
			return;
		case -8:
			Base.setPassword(message.getData().getString("pass"));
			return;
		}
		ServerMessage type = ServerMessage.fromIndex(message.what);
		if (type == null || PlaybackManager.controller == null) {
			Logger2.getLogger(logClass).warn("Ignored message " + message.what);
			return;
		}
		Vol controller = PlaybackManager.controller;
		switch (type) {
		case MSG_RENDERER_SELECT:
			// An arg1 of -1 clears the selection; any other value selects the renderer named by
			// the udn string.
			if (message.arg1 == -1) {
				PlaybackManager.setDeviceSelected(null);
			} else {
				PlaybackController.selectDevice(message.getData().getString("udn"));
			}
			break;
		case MSG_UPDATE_RENDERER_REGISTRATION_STATUS:
			refreshRegistration(message.getData().getString("udn"));
			break;
		case MSG_WATCH:
			try {
				// The payload must be an Object array holding a list of BRecv at 0 and a String at
				// 1, with arg1 passed to watchPlay; any other shape throws and is only logged.
				Object[] watch = (Object[]) MessageCodec.read(message);
				@SuppressWarnings("unchecked")
				List<BRecv> items = (List<BRecv>) watch[0];
				controller.setPolling(true);
				PlaybackManager.watchPlay(items, message.arg1, (String) watch[1]);
			} catch (Exception e) {
				Logger2.getLogger(logClass).warn("Bad watch command", e);
			}
			break;
		case MSG_PLAY_TEST:
			controller.setPolling(true);
			PlaybackManager.playTestItem();
			break;
		case MSG_PLAY:
			controller.setPolling(true);
			// Paused: the PauseAction that MSG_PAUSE also sends is queued. Neither playing nor
			// paused, with a position of 0 or more: a Security task for that position is queued.
			// Otherwise nothing is sent.
			if (PlaybackManager.getTransportState() == PlaybackState.PAUSED_PLAYBACK) {
				controller.execute(new PauseAction(), "Playback Controller - play");
			} else if (PlaybackManager.getTransportState() != PlaybackState.PLAYING && PlaybackManager.getPosition() >= 0) {
				controller.execute(new Security(PlaybackManager.getPosition()), "Playback Controller - play");
			}
			break;
		case MSG_PAUSE:
			if (PlaybackManager.getTransportState() == PlaybackState.PLAYING) {
				controller.execute(new PauseAction(), "Playback Controller - pause");
			}
			break;
		case MSG_STOP:
			controller.execute(new StopTask(), "Playback Controller - stop");
			break;
		case MSG_NEXT:
			PlaybackManager.playNext();
			break;
		case MSG_PREVIOUS:
			PlaybackManager.playPrevious();
			break;
		case MSG_SEEK:
			controller.execute(new Prog(MimeResolver.formatTime(message.arg1)), "Playback Controller - seek");
			break;
		case MSG_VOLUME:
			controller.execute(new VolumeCommand(message.arg1), "Playback Controller - volume");
			break;
		case MSG_MUTE:
			controller.execute(new MuteCommand(message.arg1 != 0), "Playback Controller - mute");
			break;
		case MSG_LOOPMODE:
			PlaybackManager.setLoopMode(PlaybackManager.RepeatMode.fromOrdinal(message.arg1));
			break;
		case MSG_START_UPDATES:
			controller.setPolling(true);
			break;
		case MSG_STOP_UPDATES:
			controller.setPolling(false);
			break;
		}
	}

	private void connect(Message message) {
		String pkg = message.getData().getString("pkg");
		// Every connect overwrites these statics, so the most recent client's values are the ones
		// used.
		appKey = message.getData().getString("ZappoAppKey");
		testMediaUri = message.getData().getString("TestUrl");
		boolean first;
		synchronized (clients) {
			// Read before adding, so first is true only when no client was registered; a Messenger
			// already listed is not added again.
			first = clients.isEmpty();
			if (message.replyTo != null && !clients.contains(message.replyTo)) {
				clients.add(message.replyTo);
				clientPackages.add(pkg);
			}
		}
		if (first) {
			start();
		}
		// Network state, renderer state and playback status go to all clients after each connect,
		// not only to the new one.
		sendValue(NetworkUtils.isWifiConnected(service) ? MessageType.MSG_LOCAL_NETWORK_ON : MessageType.MSG_LOCAL_NETWORK_OFF, 0);
		PlaybackController.refreshState();
		PlaybackManager.sendAllStatus();
	}

	private void disconnect(Message message) {
		boolean last;
		synchronized (clients) {
			// The first entry with this package is removed; an unknown package changes nothing,
			// yet an empty list still calls stop(), which then returns at once.
			int i = clientPackages.indexOf(message.getData().getString("pkg"));
			if (i >= 0) {
				clients.remove(i);
				clientPackages.remove(i);
			}
			last = clients.isEmpty();
		}
		if (last) {
			stop();
		}
	}

	/** Starts the service's parts once, for the first client. */
	private void start() {
		// Non-null upnp means running, so a second start() does nothing.
		if (upnp != null) {
			return;
		}
		Logger2.getLogger(logClass).info("Starting the service's parts");
		MessageCodec.init(service);
		HttpClient2.init(service);
		KnownDevicesDb.init(service);
		LogManager.setupFileLogger(false);
		NetworkUtils.refreshNetworkType(service);
		new Thread("ZTVService | profiles") {
			@Override
			public void run() {
				Scan.getPlaylistByVersion(appVersion(service));
			}
		}.start();
		// httpServer must exist before setListener gets it, and PlaybackManager.controller before
		// commands pass the null check; AirPlay discovery starts last.
		httpServer = new RegMain();
		PlaybackManager.controller = new Vol();
		upnp = new PlaybackController(service);
		PlaybackController.setListener(httpServer);
		upnp.start();
		Base.start(service);
	}

	/** Stops the service's parts, once the last client has gone. */
	public void stop() {
		// AirPlay stops first and the UPnP stack before the selection is cleared; upnp becomes
		// null last, so a later first client can start everything again.
		if (upnp == null) {
			return;
		}
		Logger2.getLogger(logClass).info("Stopping the service's parts");
		Base.stop();
		upnp.shutdown();
		PlaybackController.disconnect();
		PlaybackManager.setDeviceSelected(null);
		PlaybackManager.controller.shutdown();
		httpServer.shutdown();
		upnp = null;
	}

	/** Re-reads the renderer's registered flag from the device directory and resends the list. */
	private static void refreshRegistration(final String udn) {
		new Thread("ZTVService | registration status") {
			@Override
			public void run() {
				Device2<String, DeviceInfo, Main> device = PlaybackController.getDevices().get(udn);
				if (device != null) {
					Pair<Main, Scan.Status2> answer = Scan.getDeviceSDK(device.info.getDetails().getModelDetails().modelName,
							device.info.getDetails().getModelDetails().modelNumber, appKey, udn);
					if (answer.second == Scan.Status2.OK && answer.first != null) {
						device.profile.setSeekable(answer.first.isSeekable());
					}
				}
				// Resent even for an unknown udn or a failed lookup; 0 marks a change with nothing
				// added or removed, unlike the 1 and -1 that Base passes.
				PlaybackController.notifyRendererListChanged(0);
			}
		}.start();
	}

	private static String appVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
