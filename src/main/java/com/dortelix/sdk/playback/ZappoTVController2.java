/*
 * Connects an app to the SDK's bound playback service and passes messages in both directions. The
 * Activity constructor starts InitializerTask, which polls the key check on a background thread.
 * When that check passes, onPostExecute sets up the session token, analytics, the reply Messenger,
 * the Player dispatcher and the service binding. ServiceConnectionImpl then sends a handshake that
 * carries the reply Messenger. From then on ControllerHandler handles errors, network, selected
 * device, renderer list and media server list updates itself, and forwards every other message
 * type to the Player. Commands go out through serverMessenger and are dropped while it is null. A
 * static instance and a static button list let launch, registerButton and shutdown act on the
 * current controller.
 */
package com.dortelix.sdk.playback;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.dortelix.sdk.RendererRegistrationMethod;
import com.dortelix.sdk.ZappoTVButton;
import com.dortelix.sdk.ZappoTVMediaItem;
import com.dortelix.sdk.service.ZappoTVService;
import com.dortelix.sdk.ui.UIBackend;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ZappoTVController2 {
	/**
	 * Set by the Activity constructor and cleared by shutdown, so getInstance returns null before
	 * construction and after shutdown.
	 */
	private static ZappoTVController2 instance = null;
	private final static Class<?> logClass = ZappoTVController2.class;
	
	private final static Class<?> serviceClass = ZappoTVService.class;
	private ServiceConnection serviceConnection;
	private Messenger serverMessenger = null;
	private Messenger replyMessenger = null;
	private ContextWrapper context = null;
	/**
	 * Weak references keep a registered Listener from being held reachable by the controller;
	 * getListeners skips references that have been cleared.
	 */
	private Set<WeakReference<Listener>> listeners = new CopyOnWriteArraySet<WeakReference<Listener>>();
	public String appKey;
	public Player dispatcher = null;
	private Map selectedDevice = null;
	private List<Map> renderers = new ArrayList();
	private HashMap<String, Device2<String, DeviceInfo, Main>> mediaServers = new HashMap<String, Device2<String, DeviceInfo, Main>>();
	/**
	 * Counts the events tagged since the last upload; logEvent uploads and resets it when it
	 * reaches 10.
	 */
	private int logEventCount = 0;
	private boolean started = false;
	private PlayerOverlay statusListener = null;
	public static boolean initialized = false;
	
	private String testUrl = "http://203.0.113.10/sdk_test_720p.mp4";
	private String sessionToken;
	
	private AnalyticsSession analytics;

	/**
	 * Static weak references to the buttons, shared by every controller; showButtons and
	 * hideButtons prune the references that have been cleared.
	 */
	private static List<WeakReference<ZappoTVButton>> buttons = new ArrayList();

	public enum MessageType {
		MSG_UPDATE_PLAYLIST, MSG_UPDATE_VOLUME, MSG_UPDATE_TIME, MSG_UPDATE_CURRENT_MEDIAITEM, MSG_UPDATE_POSITION, MSG_UPDATE_TRANSPORT_STATE, MSG_UPDATE_TRANSPORT_STATUS, MSG_UPDATE_RENDERER, MSG_UPDATE_RENDERER_LIST, MSG_UPDATE_MEDIASERVER_LIST, MSG_UPDATE_MUTE, MSG_UPDATE_LOOPMODE, MSG_LOCAL_NETWORK_ON, MSG_LOCAL_NETWORK_OFF, MSG_ERROR, MSG_AIRPLAY_INPUT_REQUEST, MSG_SEND_LOCALYTICS_EVENT;


		/**
		 * Matches by ordinal, so the order of the constants fixes the message codes: 0 gives
		 * MSG_UPDATE_PLAYLIST, and a code past the last constant gives null.
		 */
		public static MessageType fromIndex(int index) {
			for (MessageType type : values())
				if (index == type.ordinal())
					return type;
			return null;
		}
	}

	/**
	 * logEvent and MSG_SEND_LOCALYTICS_EVENT identify events by ordinal, so reordering these
	 * constants changes which description gets tagged.
	 */
	public enum LocalyticsEvent {
		SESSION_STARTED("Session Started"), BUTTON_TAPPED("Button Tapped"), REGISTRATION_STARTED("Device Registration Started"), REGISTRATION_FINISHED("Device Registration Finished"), SESSION_STARTUP_FAIL("Session Startup Failed"), PLAYBACK_STARTED("Content Playback Started"), PLAYBACK_FINISHED("Content Playback Finished");

		private String description;

		LocalyticsEvent(String description) {
			this.description = description;
		}

		public final String getDescription() {
			return description;
		}
	}

	/**
	 * The MSG_ERROR handler picks the type by ordinal from arg1: 0 is PLAYBACK_PROBLEM and 1 is
	 * EXCEPTION.
	 */
	public enum ErrorType {
		PLAYBACK_PROBLEM("Problem with playback"), EXCEPTION("Exception occured");

		private String description;

		ErrorType(String description) {
			this.description = description;
		}

		public final String getDescription() {
			return description;
		}
	}

	/**
	 * One callback for each update the service sends; the client Player fires them once it has
	 * stored the new value.
	 */
	public static class Listener {
		public void onPlaylistUpdate() {
		}

		public void onVolumeUpdate() {
		}

		public void onTimeUpdate() {
		}

		public void onCurrentItemUpdate() {
		}

		public void onPositionUpdate() {
		}

		public void onTransportStateUpdate() {
		}

		public void onTransportStatusUpdate() {
		}

		public void onMuteUpdate() {
		}

		public void onLoopModeUpdate(PlaybackManager.RepeatMode rm) {
		}

		public void onDeviceSelected() {
		}

		public void onAirplayInputRequested() {
		}
	}

	public ZappoTVController2() {
	}

	public ZappoTVController2(Activity context, String appKey, String androidId, RendererRegistrationMethod rm) throws InvalidKeyException {
		instance = this;

		// Later calls to bindService, unbindService and the analytics session use the application
		// context, not the Activity.
		this.context = context.getApplication();
		this.appKey = appKey;
		initialized = true;

		MessageCodec.init(this.context);
		HttpClient2.init(this.context);
		LogManager.initLogging(this.context);

		// Only the FREE method decodes androidId into a key and initializes a SHA1withRSA verifier
		// with it; an InvalidKeyException thrown by initVerify propagates out of this constructor.
		if (rm == RendererRegistrationMethod.FREE) {
			Signature sig = null;
			try {
				sig = Signature.getInstance("SHA1withRSA");
			} catch (NoSuchAlgorithmException e) {
				Logger2.forClass(logClass).warn("", e);
			}

			sig.initVerify(KeyDecoder.decode(androidId));
			RendererRegistrar.log(androidId);
		}

		RendererRegistrar.setRegistrationMethod(rm);

		if (!this.started) {
			new InitializerTask().execute(new Void[0]);
		} else
			Logger2.forClass(logClass).warn("controller has been already initialized");
	}

	/**
	 * Runs the blocking key check off the calling thread, then on completion wires up the
	 * controller and asks for the service binding.
	 */
	public final class InitializerTask extends BackgroundTask {
		private ZappoTVController2 controller = ZappoTVController2.this;

		private Pair<String, Scan.Status2> initResult = null;
		private boolean ready = false;

		public InitializerTask() {
		}

		// Polls the key check every 5 seconds until it reports a usable status
		private Boolean getStatusOrdinalMap() {
			Thread.currentThread().setName("ZTVController | InitializerTask");
			while (true) {
				// Each pass blocks on the key check; polling stops only after a status of OK whose
				// first value is accepted below.
				this.initResult = Scan.isKeyValid(controller.appKey, this.controller.context.getPackageName());
				if (this.initResult.second == Scan.Status2.OK) {
					Logger2.forClass(logTag).debug("Init status = " + (String)this.initResult.first);
					// Reset on each OK pass so that only the current result decides whether
					// polling stops.
					this.ready = false;
					try {
						// A first value of "5" ends polling and "0" keeps it going; a value such
						// as "abc;1" does not parse, so the catch below ends polling as well.
						if (Integer.valueOf(Integer.parseInt((String)this.initResult.first)).intValue() > 0) {
							this.ready = true;
						}
					} catch (NumberFormatException e) {
						this.ready = true;
					}
				}
				if (this.ready) {
					return this.ready;
				}
				try {
					// An interrupt only cuts the wait short and the loop carries on.
					Thread.sleep(5000L);
				} catch (InterruptedException e) {}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			return getStatusOrdinalMap();
		}

		@Override
		protected final void onPostExecute(Object result) {
			if (((Boolean)result).booleanValue()) {
				// The text before the first ';' becomes the session token, so "abc;1" gives "abc";
				// the value must contain a ';' for split[1] to exist.
				String[] split = this.initResult.first.split(";");
				this.controller.sessionToken = split[0];
				split[1].equals("1");
				instance.analytics = new AnalyticsSession(this.controller.context, "YOUR_LOCALYTICS_APP_KEY");

				instance.analytics.open();
				instance.analytics.upload();
				// Runs only after analytics has been created and opened, because logEvent tags
				// through it.
				this.controller.logEvent(LocalyticsEvent.SESSION_STARTED.ordinal());

				NetworkUtils.refreshNetworkType(this.controller.context);
				this.controller.setTestUrl(this.controller.sessionToken);

				// The reply Messenger, the connection and the dispatcher must all exist before
				// startNetworkServices: the handshake in onServiceConnected sends replyMessenger,
				// bindService needs the connection, and ControllerHandler hands most messages to
				// the dispatcher.
				this.controller.replyMessenger = new Messenger(this.controller.new ControllerHandler());
				this.controller.serviceConnection = this.controller.new ServiceConnectionImpl();
				this.controller.dispatcher = new Player(instance, this.controller.listeners);
				this.controller.startNetworkServices();
				this.controller.started = true;
			}
		}
	}

	/**
	 * Adding the same listener twice stores two references, but getListeners merges them into one
	 * set entry, so each callback fires once.
	 */
	public final void addListener(Listener l) {
		if (l != null)
			listeners.add(new WeakReference<Listener>(l));
	}

	/**
	 * Removes every reference to l, along with any reference already cleared, in one pass; the
	 * copy-on-write set iterates over a snapshot, so removing entries during the loop is allowed.
	 */
	public final void removeListener(Listener l) {
		if (l != null) {
			for (WeakReference<Listener> ref : listeners) {
				Listener listener = ref.get();
				if ((listener == null) || (listener == l)) {
					listeners.remove(ref);
				}
			}
			listeners.remove(l);
		}
	}

	public final void startNetworkServices() {
		Logger2.forClass(getClass()).debug("Starting network services");
		context.bindService(new Intent(context, serviceClass), serviceConnection, 9);
	}

	/**
	 * Negative codes (handshake -1, shutdown -2, password -8) are logged as raw numbers and all
	 * others by ServerMessage name. A null messenger or a RemoteException drops the message
	 * without notice.
	 */
	private static void sendToMessenger(Message message, Messenger messenger) {
		Logger2.forClass(logClass).debug("Sending to servers: " + (message.what < 0 ? Integer.valueOf(message.what) : BMain.ServerMessage.fromIndex(message.what)));
		try {
			messenger.send(message);
		} catch (NullPointerException e) {
		} catch (RemoteException e) {
		}
	}
	
	private static void sendToMessengerWithArg(int what, int arg1, Messenger messenger) {
		Message message = Message.obtain(null, what);
		message.arg1 = arg1;
		sendToMessenger(message, messenger);
	}

	private void sendToServers(Message message) {
		sendToMessenger(message, this.serverMessenger);
	}

	final void sendToServersWithArg(int what, int arg1) {
		sendToMessengerWithArg(what, arg1, this.serverMessenger);
	}

	final void sendToServersByType(int what) {
		sendToMessengerWithArg(what, 0, this.serverMessenger);
	}

	/**
	 * The payload is encoded into the message first; if encoding fails, a warning is logged and
	 * nothing is sent.
	 */
	final void sendToServersWithPayload(BMain.ServerMessage type, Object payload, int arg1) {
		Messenger messenger = this.serverMessenger;
		Message message = Message.obtain();
		message.what = type.ordinal();
		message.arg1 = arg1;
		try {
			MessageCodec.write(message, payload);
		} catch (IOException e) {
			Logger2.forClass(logClass).warn("sendToServers", e);
			return;
		}
		sendToMessenger(message, messenger);
	}

	/**
	 * The copy is made under the same lock ControllerHandler holds while it refills the list, so
	 * callers can iterate the result safely.
	 */
	public final List<Map> getRenderers() {
		List<Map> renderersCopy;
		synchronized (this.renderers) {
			renderersCopy = new ArrayList(this.renderers);
		}
		return renderersCopy;
	}

	public final String getSessionToken() {
		return this.sessionToken;
	}

	public final void selectRenderer(String udn) {
		Message message = Message.obtain();
		message.what = BMain.ServerMessage.MSG_RENDERER_SELECT.ordinal();
		// arg1 of -1 marks a null udn, the same convention MSG_UPDATE_RENDERER uses to mean that
		// no device is selected.
		message.arg1 = (udn == null ? -1 : 1);
		Bundle bundle = new Bundle();
		bundle.putString("udn", udn);
		message.setData(bundle);
		sendToServers(message);
	}

	public final void sendPassword(String pass) {
		Message message = Message.obtain();
		// Uses the fixed code -8 instead of a ServerMessage ordinal.
		message.what = -8;
		Bundle bundle = new Bundle();
		bundle.putString("pass", pass);
		message.setData(bundle);
		sendToServers(message);
	}

	public final void updateRendererRegistration(String devudn) {
		Message message = Message.obtain();
		message.what = BMain.ServerMessage.MSG_UPDATE_RENDERER_REGISTRATION_STATUS.ordinal();
		Bundle bundle = new Bundle();
		bundle.putString("udn", devudn);
		message.setData(bundle);
		sendToServers(message);
	}

	final class ControllerHandler extends Handler {
		private ZappoTVController2 controller = ZappoTVController2.this;

		ControllerHandler() {
		}

		@Override
		@SuppressWarnings("unchecked")
		public final void handleMessage(Message message) {
			// what is read as a MessageType ordinal; the cases below are handled here, and every
			// other type goes to the Player.
			switch (MessageType.fromIndex(message.what)) {
			case MSG_ERROR:
				int arg = message.arg1;
				Object detail = message.obj;

				final ErrorType errorType = ErrorType.values()[arg];
				ZappoTVController2.reportError(errorType);

				Logger2.forClass(ZappoTVController2.logClass).debug("error=" + errorType.getDescription());
				break;
			case MSG_LOCAL_NETWORK_ON:
				// listeners are not notified of this update
				for (Listener l : this.controller.getListeners()) {
				}
				break;
			case MSG_LOCAL_NETWORK_OFF:
				// listeners are not notified of this update
				for (Listener l : this.controller.getListeners()) {
				}
				Server.dismissDeviceChooser();
				this.controller.notifyStatusListener();

				Logger2.forClass(ZappoTVController2.logClass).warn("should show no network dialog");
				break;
			case MSG_AIRPLAY_INPUT_REQUEST:
				for (Listener l : this.controller.getListeners()) {
					l.onAirplayInputRequested();
				}
				UIBackend.launchElement(this.controller.context, UIBackend.ElementType.AIRPLAY_PASSWORD);
				break;
			case MSG_UPDATE_RENDERER:
				// If decoding fails, selectedDevice keeps its previous value, but listeners are
				// still told that a device was selected.
				if (message.arg1 == -1)
					this.controller.selectedDevice = null;
				else {
					try {
						this.controller.selectedDevice = (Map) MessageCodec.read(message);
					} catch (IOException e) {
					} catch (ClassNotFoundException e) {
					}
				}
				for (Listener l : this.controller.getListeners()) {
					l.onDeviceSelected();
				}

				Logger2.forClass(ZappoTVController2.logClass).debug("selectedDevice=" + (this.controller.selectedDevice == null ? "null" : this.controller.selectedDevice.displayName));
				break;
			case MSG_UPDATE_RENDERER_LIST:
				// Read before decoding, so if decoding fails the button state follows the renderer
				// count kept from before.
				int rendererCount = this.controller.renderers.size();
				synchronized (this.controller.renderers) {
					try {
						List<Map> renderersList = (List<Map>) MessageCodec.read(message);
						// The list is refilled in place, not replaced, because getRenderers and
						// registerButton synchronize on this same list object.
						this.controller.renderers.clear();
						this.controller.renderers.addAll(renderersList);
						rendererCount = this.controller.renderers.size();
					} catch (IOException e) {
					} catch (ClassNotFoundException e) {
					}
				}
				// listeners are not notified of this update
				for (Listener l : this.controller.getListeners()) {
				}

				Logger2.forClass(ZappoTVController2.logClass).debug("renderersList=" + this.controller.renderers);

				// At least one renderer enables the buttons, so a list of 2 enables them and an
				// empty list disables them.
				if (rendererCount > 0) {
					ZappoTVController2.showButtons();
					ZappoTVController2.showButtons();
				} else {
					ZappoTVController2.hideButtons();
					ZappoTVController2.hideButtons();
				}

				break;
			case MSG_UPDATE_MEDIASERVER_LIST:
				try {
					// Replaced as a whole; if decoding fails, the previous map stays.
					this.controller.mediaServers = ((HashMap<String, Device2<String, DeviceInfo, Main>>) MessageCodec.read(message));
				} catch (IOException e) {
				} catch (ClassNotFoundException e) {
				}
				// listeners are not notified of this update
				for (Listener l : this.controller.getListeners()) {
				}
				
				Logger2.forClass(ZappoTVController2.logClass).debug("mediaServersList=" + this.controller.mediaServers);

				break;
			case MSG_SEND_LOCALYTICS_EVENT:
				// The event id is read from the bundle, not from arg1, and is an event ordinal as
				// logEvent expects.
				int evt = message.getData().getInt("event");
				this.controller.logEvent(evt);
				break;
			default:
				this.controller.dispatcher.dispatch(message);
				break;
			}
		}
	}

	final class ServiceConnectionImpl implements ServiceConnection {
		private ZappoTVController2 controller = ZappoTVController2.this;

		private ServiceConnectionImpl() {
		}

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			try {
				// Handshake code -1 carries the package name, session token and test URL; replyTo
				// hands the service this controller's Messenger so that updates reach
				// ControllerHandler.
				Message message = Message.obtain(null, -1);
				Bundle bundle = new Bundle();
				bundle.putString("pkg", this.controller.context.getPackageName());
				bundle.putString("ZappoAppKey", controller.sessionToken);
				bundle.putString("TestUrl", controller.testUrl);
				message.setData(bundle);
				message.replyTo = this.controller.replyMessenger;
				// serverMessenger is assigned here; until then, sendToMessenger drops every
				// outgoing command.
				this.controller.serverMessenger = new Messenger(binder);
				this.controller.serverMessenger.send(message);
			} catch (RemoteException e) {
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// From here on, commands are dropped until the service connects again.
			this.controller.serverMessenger = null;
		}
	}

	public static ZappoTVController2 getInstance() {
		return instance;
	}

	/**
	 * id is an event ordinal, so 0 tags "Session Started". Every tenth tagged event triggers an
	 * upload and resets the counter. A NullPointerException, such as one raised while analytics is
	 * still null, is caught and logged, and the event is not counted.
	 */
	public final void logEvent(int id) {
		try {
			this.analytics.tagEvent(ZappoTVController2.LocalyticsEvent.values()[id].getDescription());

			this.logEventCount += 1;
			if (this.logEventCount >= 10) {
				this.analytics.upload();
				this.logEventCount = 0;
			}
		} catch (NullPointerException e) {
			Logger2.forClass(ZappoTVController2.logClass).warn("Npe in log localytics " + e.getMessage());
		}
	}

	public final void notifyStatusListener() {
		if (this.statusListener != null) {
			this.statusListener.finishActivity();
		}
	}
	
	/**
	 * Needs a constructed controller whose InitializerTask has finished, because it uses instance
	 * and its dispatcher directly.
	 */
	public static void launch(Activity activity, List<ZappoTVMediaItem> items, String rendererUdn, String source) {
		// The device chooser passes the chosen renderer's udn and its own name in the last two
		// arguments: select that renderer, play the items on it, and show the remote control.
		instance.selectRenderer(rendererUdn);
		instance.dispatcher.watch(items, 0, source);
		System.out.println("custom np asm launch: false");
		
		UIBackend.launchElement(activity, UIBackend.ElementType.CONTROLS_OVERLAY);
	}

	public final String getSelectedDeviceName() {
		return this.selectedDevice == null ? null : this.selectedDevice.displayName;
	}

	public final Map getSelectedDevice() {
		return this.selectedDevice;
	}

	/**
	 * Builds a fresh set of the listeners still alive, so callbacks may add or remove listeners
	 * without disturbing the loop; the order of iteration is not defined.
	 */
	private Set<Listener> getListeners() {
		HashSet<Listener> listeners = new HashSet<Listener>();
		for (WeakReference<Listener> l : this.listeners) {
			Listener lis = l.get();
			if (lis != null) {
				listeners.add(lis);
			}
		}

		return listeners;
	}

	public static void reportError(ErrorType errorType) {
		// no action is taken for either error type
		switch (errorType) {
		case PLAYBACK_PROBLEM:
			break;
		case EXCEPTION:
			break;
		}
	}

	/**
	 * A new button starts enabled only if renderers are known at that moment; later changes come
	 * from the renderer list updates. With no instance the count stays 0, so the button starts
	 * disabled.
	 */
	public static void registerButton(ZappoTVButton btn) {
		if (buttons != null) {
			buttons.add(new WeakReference<ZappoTVButton>(btn));

			int renderersNumber = 0;
			if (instance != null) {
				synchronized (instance.renderers) {
					renderersNumber = instance.renderers.size();
				}
			}

			if (renderersNumber == 0) {
				btn.setEnabled(false);
			} else
				btn.setEnabled(true);
		}
	}

	private static void hideButtons() {
		Logger2.forClass(logClass).debug("Hiding zappotv buttons");

		if (buttons != null) {
			// Decrementing i after a removal rechecks the slot that shifted down: removing index 1
			// from [a, cleared, c] puts c at index 1, and the loop visits it next.
			for (int i = 0; i < buttons.size(); i++) {
				ZappoTVButton btn = (ZappoTVButton) ((WeakReference<ZappoTVButton>) buttons.get(i)).get();
				if (btn != null) {
					btn.setEnabled(false);
				} else {
					buttons.remove(i--);
				}
			}
		}
	}

	private static void showButtons() {
		Logger2.forClass(logClass).debug("Showing zappotv buttons");

		if (buttons != null) {
			for (int i = 0; i < buttons.size(); i++) {
				ZappoTVButton btn = (ZappoTVButton) ((WeakReference<ZappoTVButton>) buttons.get(i)).get();
				if (btn != null) {
					btn.setEnabled(true);
				} else {
					buttons.remove(i--);
				}
			}
		}
	}

	/**
	 * Tears down in order: analytics upload, Player.releaseAll, stop message -2 with the package
	 * name, unbind, status overlay, buttons, listeners, then instance. Each guarded step returns
	 * quietly when things are null, and the outer catch skips the rest when there is no instance.
	 */
	public static void shutdown() {
		try {
			Logger2.forClass(logClass).warn("Closing ZappoTV SDK");
			instance.analytics.upload();
		} catch (NullPointerException e) {
		}
		try {
			Player.releaseAll();
			ZappoTVController2 controller = instance;
			Logger2.forClass(controller.getClass()).debug("Stopping network services");
			try {
				Message stopMsg = Message.obtain(null, -2);
				Bundle stopData = new Bundle();
				stopData.putString("pkg", controller.context.getPackageName());
				stopMsg.setData(stopData);
				stopMsg.replyTo = controller.replyMessenger;
				controller.serverMessenger.send(stopMsg);
			} catch (RemoteException e) {
			} catch (NullPointerException e) {
			}
			if (controller.serviceConnection != null)
				try {
					// unbindService throws IllegalArgumentException when the connection is not
					// registered; that exception is caught here.
					controller.context.unbindService(controller.serviceConnection);
				} catch (IllegalArgumentException e) {
				}
			instance.notifyStatusListener();
			hideButtons();
			buttons.clear();
			instance.listeners.clear();
			// After this, getInstance returns null until another controller is constructed.
			instance = null;
		} catch (NullPointerException e) {
		}
	}

	/**
	 * testUrl keeps its default value unless the lookup reports OK.
	 */
	public final void setTestUrl(String sessionToken) {
		Pair<String, Scan.Status2> result = Scan.getTestUrl(sessionToken);
		if (result.second == Scan.Status2.OK) {
			this.testUrl = ((String) result.first);
			Logger2.forClass(logClass).debug("testUrl=" + this.testUrl);
		}
	}

	/**
	 * notifyStatusListener calls finishActivity on this listener when the local network goes off
	 * and during shutdown.
	 */
	public final void setStatusListener(PlayerOverlay l) {
		this.statusListener = l;
	}

}
