package com.dortelix.sdk.playback;

import android.content.Context;

import com.dortelix.sdk.ZappoTVMediaItem;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The service's AirPlay side: the AirPlay receivers found by mDNS (Search), the selected one, and
 * the playback commands sent to it over AirPlay's HTTP interface (/play, /rate, /stop), with the
 * receiver's password when it asks for one.
 */
public final class Base {
	private static final Class<?> logClass = Base.class;
	private static final String AIRPLAY_SERVICE = "_airplay._tcp.local.";
	/** What AirPlay receivers play. */
	private static final Set<String> TAGS = new HashSet<String>(Arrays.asList("mp4", "m4v", "mov", "m3u8", "mp3", "m4a", "aac", "jpg", "jpeg", "png"));

	public enum State {
		STOPPED, PLAYING, PAUSED
	}

	/** True once an AirPlay receiver has been seen. */
	public static boolean active = false;

	private static final Base instance = new Base();
	private static final List<Model> devices = new ArrayList<Model>();
	private static volatile Model selected = null;
	private static volatile State state = State.STOPPED;
	private static volatile String password = null;
	/** The first command that the receiver refused for want of a password, run again once one is given. */
	private static volatile Runnable pending = null;
	private static ServiceClientImpl mdns = null;
	/** Counts start and stop calls, so a discovery thread can tell that stop came before it finished. */
	private static int generation = 0;

	private Base() {
	}

	public static Base getInstance() {
		return instance;
	}

	/** The selected receiver may be played to: it is registered. */
	public boolean isRegistered() {
		Model model = selected;
		return model != null && model.isEnabled();
	}

	/** Starts looking for AirPlay receivers on the local network. */
	static void start(final Context context) {
		final int gen;
		synchronized (Base.class) {
			gen = ++generation;
		}
		new Thread("ZTVService | AirPlay discovery") {
			@Override
			public void run() {
				try {
					ServiceClientImpl client = ServiceClientImpl.create(context);
					synchronized (Base.class) {
						if (gen != generation) {
							client.close();
							return;
						}
						mdns = client;
						mdns.registerHandler(AIRPLAY_SERVICE, new Search());
					}
				} catch (IOException e) {
					Logger2.getLogger(logClass).warn("No mDNS: " + e.getMessage());
				}
			}
		}.start();
	}

	static void stop() {
		synchronized (Base.class) {
			generation++;
			if (mdns != null) {
				mdns.close();
				mdns = null;
			}
		}
		synchronized (devices) {
			devices.clear();
		}
		selected = null;
	}

	public static void addDevice(Model model) {
		synchronized (devices) {
			for (Model known : devices) {
				if (known.getId().equals(model.getId())) {
					return;
				}
			}
			devices.add(model);
		}
		PlaybackController.notifyRendererListChanged(1);
	}

	public static void removeDevice(String id) {
		boolean removed = false;
		synchronized (devices) {
			for (int i = devices.size() - 1; i >= 0; i--) {
				if (devices.get(i).getId().equals(id)) {
					devices.remove(i);
					removed = true;
				}
			}
		}
		if (removed) {
			PlaybackController.notifyRendererListChanged(-1);
		}
	}

	public static List<Model> getDevices() {
		synchronized (devices) {
			return new ArrayList<Model>(devices);
		}
	}

	public static Model getSelected() {
		return selected;
	}

	/** Selects the receiver with this id, or none for null or an id that is no AirPlay receiver. */
	public static void setSelectedUdn(String id) {
		Model found = null;
		if (id != null) {
			for (Model model : getDevices()) {
				if (model.getId().equals(id)) {
					found = model;
				}
			}
		}
		selected = found;
		if (found != null) {
			state = State.STOPPED;
			PlaybackManager.setDeviceSelected(true);
		}
	}

	/** AirPlay receivers keep no history of their own. */
	public static List<String> getHistory() {
		return new ArrayList<String>();
	}

	public static Set<String> getTags() {
		return TAGS;
	}

	public static java.util.Map<String, Object> getPlaybackMap() {
		return DlnaUtils.getDefaultCapabilities();
	}

	public static State getState() {
		return state;
	}

	/** The password that the receiver asked for; the refused command runs again with it. */
	static void setPassword(String pass) {
		password = pass;
		Runnable retry = pending;
		pending = null;
		if (retry != null) {
			PlaybackManager.controller.execute(new AbstractTask() {
				@Override
				public void run() {
					retry.run();
					finished = true;
				}
			}, "Playback Controller - AirPlay password");
		}
	}

	/** Plays playlist entry index on the selected receiver. */
	public static void play(final int index, final int tries, final Security callback) {
		BRecv item = new BRecv(PlaybackManager.getPlaylist().get(index));
		item.setURI(PlaybackManager.resolveUri(item, false));
		PlaybackManager.setCurrentItem(item);
		PlaybackManager.setPosition(index);
		PlaybackManager.sendCurrentItem();
		String path = item.getMediaType() == ZappoTVMediaItem.MediaType.IMAGE ? "/photo" : "/play";
		String body = "Content-Location: " + item.getURI() + "\nStart-Position: 0.0\n";
		send(path, body, tries, callback, State.PLAYING);
	}

	public static void setPaused(boolean paused, int tries, AbstractTask callback) {
		send("/rate?value=" + (paused ? "0.000000" : "1.000000"), null, tries, callback, paused ? State.PAUSED : State.PLAYING);
	}

	/** Stops the selected receiver. */
	public static void execute(int tries, StopTask callback) {
		send("/stop", null, tries, callback, State.STOPPED);
	}

	private static void send(final String path, final String body, final int tries, final AbstractTask callback, final State next) {
		Model model = selected;
		if (model == null) {
			callback.failed = true;
			return;
		}
		for (int left = tries; left > 0 && !callback.aborted; left--) {
			try {
				int code = post(model, path, body);
				if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
					// A later refusal (the stop of a cancelled wait) does not replace the command that asked first.
					if (pending == null) {
						pending = new Runnable() {
							@Override
							public void run() {
								send(path, body, tries, callback, next);
							}
						};
					}
					// Refused for now, so the next command need not wait for it.
					callback.failed = true;
					BMain.sendValue(ZappoTVController2.MessageType.MSG_AIRPLAY_INPUT_REQUEST, 0);
					return;
				}
				if (code / 100 == 2) {
					state = next;
					PlaybackManager.setTransportState(next == State.PLAYING ? PlaybackState.PLAYING
							: next == State.PAUSED ? PlaybackState.PAUSED_PLAYBACK : PlaybackState.STOPPED);
					if (next == State.PLAYING) {
						callback.onPlaying();
					} else if (next == State.STOPPED) {
						callback.onStopped();
					}
					callback.finished = true;
					return;
				}
				Logger2.getLogger(logClass).warn("AirPlay " + path + ": HTTP " + code);
			} catch (IOException e) {
				Logger2.getLogger(logClass).warn("AirPlay " + path + ": " + e.getMessage());
			}
		}
		callback.failed = true;
	}

	/** POSTs to the receiver, answering a digest challenge with the password if there is one. */
	private static int post(Model model, String path, String body) throws IOException {
		URL url = new URL("http", model.getAddress().getHostAddress(), model.getPort(), path);
		String authorization = null;
		for (int attempt = 0; attempt < 2; attempt++) {
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(10000);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("User-Agent", "MediaControl/1.0");
			if (authorization != null) {
				connection.setRequestProperty("Authorization", authorization);
			}
			connection.setDoOutput(true);
			if (body != null) {
				connection.setRequestProperty("Content-Type", "text/parameters");
			}
			int code;
			String challenge;
			try {
				OutputStream out = connection.getOutputStream();
				try {
					if (body != null) {
						out.write(body.getBytes("UTF-8"));
					}
				} finally {
					out.close();
				}
				code = connection.getResponseCode();
				challenge = connection.getHeaderField("WWW-Authenticate");
			} finally {
				connection.disconnect();
			}
			if (code != HttpURLConnection.HTTP_UNAUTHORIZED || password == null || challenge == null || authorization != null) {
				return code;
			}
			authorization = digest(challenge, path);
		}
		return HttpURLConnection.HTTP_UNAUTHORIZED;
	}

	/** The Digest answer that AirPlay receivers expect, as user "AirPlay". */
	private static String digest(String challenge, String path) {
		String realm = field(challenge, "realm");
		String nonce = field(challenge, "nonce");
		String ha1 = MimeResolver.hash("AirPlay:" + realm + ":" + password);
		String ha2 = MimeResolver.hash("POST:" + path);
		return "Digest username=\"AirPlay\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + path
				+ "\", response=\"" + MimeResolver.hash(ha1 + ":" + nonce + ":" + ha2) + "\"";
	}

	private static String field(String header, String name) {
		Matcher matcher = Pattern.compile(name + "=\"([^\"]*)\"").matcher(header);
		return matcher.find() ? matcher.group(1) : "";
	}
}
