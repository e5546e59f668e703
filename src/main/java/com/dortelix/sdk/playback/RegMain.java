package com.dortelix.sdk.playback;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * The service's streaming proxy: an HTTP server on this phone that renderers fetch media from.
 * Each connection is served by a StreamRelay, which maps the requested key to the origin url (or
 * HLS playlist) and relays it with DLNA headers, or answers the mp4init.mp4 pre-roll.
 */
public final class RegMain {
	/** The port the proxy listens on, once started; 0 before. */
	public static int port = 0;

	private static RegMain running = null;

	private ServerSocket serverSocket;
	private Thread acceptor;
	private final List<StreamRelay> relays = new ArrayList<StreamRelay>();
	private int sessionCount = 0;

	/** Starts listening, unless it already does. */
	public synchronized void start() {
		if (serverSocket != null && !serverSocket.isClosed()) {
			return;
		}
		try {
			serverSocket = new ServerSocket(port);
		} catch (IOException e) {
			try {
				// The earlier port is taken: take any free one.
				serverSocket = new ServerSocket(0);
			} catch (IOException e2) {
				Logger2.getLogger(RegMain.class).error("Proxy cannot listen", e2);
				return;
			}
		}
		port = serverSocket.getLocalPort();
		running = this;
		final ServerSocket socket = serverSocket;
		acceptor = new Thread("Proxy | Acceptor") {
			@Override
			public void run() {
				while (!socket.isClosed()) {
					try {
						Socket client = socket.accept();
						StreamRelay relay = new StreamRelay(client, ++sessionCount);
						synchronized (relays) {
							relays.add(relay);
						}
						relay.start();
					} catch (IOException e) {
						// closed
					}
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** Closes every relay that serves the item. */
	public void release(BRecv item) {
		for (StreamRelay relay : takeRelays(item)) {
			close(relay);
		}
	}

	/** Closes every relay: the renderer was told to stop. */
	public void stopStreaming() {
		for (StreamRelay relay : takeRelays(null)) {
			close(relay);
		}
	}

	/** Stops streaming and stops listening. */
	public synchronized void shutdown() {
		stopStreaming();
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
			// already closed
		}
		if (running == this) {
			running = null;
		}
	}

	/** Closes every relay and the listening socket of the running proxy. */
	public static void stopAll() {
		RegMain proxy = running;
		if (proxy != null) {
			proxy.shutdown();
		}
	}

	/** Drops the relays that have ended, and listens again if the socket was lost. */
	public static void refresh() {
		RegMain proxy = running;
		if (proxy != null) {
			synchronized (proxy.relays) {
				for (int i = proxy.relays.size() - 1; i >= 0; i--) {
					if (!proxy.relays.get(i).isAlive()) {
						proxy.relays.remove(i);
					}
				}
			}
			proxy.start();
		}
	}

	private List<StreamRelay> takeRelays(BRecv item) {
		List<StreamRelay> taken = new ArrayList<StreamRelay>();
		synchronized (relays) {
			for (int i = relays.size() - 1; i >= 0; i--) {
				if (item == null || relays.get(i).matchesRequest(item)) {
					taken.add(relays.remove(i));
				}
			}
		}
		return taken;
	}

	private static void close(StreamRelay relay) {
		try {
			relay.close();
		} catch (IOException e) {
			Logger2.getLogger(RegMain.class).debug("Relay close: " + e.getMessage());
		}
	}
}
