/*
 * Stand-in for an AirPlay receiver (a TV box outside this project) that has a password. It
 * announces itself by mDNS (_airplay._tcp) on 127.0.0.1 and answers AirPlay's HTTP commands
 * (/play, /rate, /stop): without the Digest answer for its password, as user "AirPlay", it asks
 * for one (401 with a challenge); with it, it takes the command. It plays nothing; it keeps the
 * commands it took.
 */
package com.dortelix.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public final class AirPlayReceiver {
	private static final String REALM = "AirPlay";

	private final String password;
	private final String nonce = UUID.randomUUID().toString();
	private final HttpServer server;
	private final JmDNS mdns;
	private final List<String> commands = new ArrayList<String>();

	public AirPlayReceiver(String name, String password) throws IOException {
		this.password = password;
		InetAddress address = InetAddress.getByName("127.0.0.1");
		server = HttpServer.create(new InetSocketAddress(address, 0), 0);
		server.createContext("/", this::answer);
		server.start();
		mdns = JmDNS.create(address, "airplay-standin");
		mdns.registerService(ServiceInfo.create("_airplay._tcp.local.", name, server.getAddress().getPort(), "model=AppleTV2,1"));
	}

	/** The commands taken so far, each as its path and, for /play, the Content-Location. */
	public List<String> commands() {
		synchronized (commands) {
			return new ArrayList<String>(commands);
		}
	}

	public void shutdown() throws IOException {
		mdns.unregisterAllServices();
		mdns.close();
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String body = new String(VendorDirectory.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
		if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"), exchange.getRequestMethod())) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\"");
			exchange.sendResponseHeaders(401, -1);
			exchange.close();
			return;
		}
		Matcher location = Pattern.compile("Content-Location: (\\S+)").matcher(body);
		synchronized (commands) {
			commands.add(exchange.getRequestURI().getPath() + (location.find() ? " " + location.group(1) : ""));
		}
		exchange.sendResponseHeaders(200, -1);
		exchange.close();
	}

	/** Whether the Digest answer in the Authorization header was made with the password. */
	private boolean authorized(String authorization, String method) {
		if (authorization == null || !authorization.startsWith("Digest ") || !REALM.equals(field(authorization, "realm"))
				|| !nonce.equals(field(authorization, "nonce"))) {
			return false;
		}
		String ha1 = md5(field(authorization, "username") + ":" + REALM + ":" + password);
		String ha2 = md5(method + ":" + field(authorization, "uri"));
		return md5(ha1 + ":" + nonce + ":" + ha2).equals(field(authorization, "response"));
	}

	private static String field(String header, String name) {
		Matcher matcher = Pattern.compile(name + "=\"([^\"]*)\"").matcher(header);
		return matcher.find() ? matcher.group(1) : null;
	}

	private static String md5(String text) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
