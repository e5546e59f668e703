/*
 * Stand-in for the casting SDK vendor's diagnostics log server (log2.php), which is outside this
 * project. It listens on 127.0.0.1 and the SDK reaches it through the system property
 * "zappotv.logserver" ("http://127.0.0.1:<port>/"). It keeps each log it gets, inflated, after the
 * query it came with, and answers OK.
 */
package com.dortelix.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.InflaterInputStream;

public final class LogServer {
	private final HttpServer server;
	private final List<String> logs = new ArrayList<String>();

	public LogServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/log2.php", this::store);
		server.start();
	}

	/** What the SDK is to be given as "zappotv.logserver". */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** The logs received so far, each as its query, a line break and the inflated text. */
	public List<String> logs() {
		synchronized (logs) {
			return new ArrayList<String>(logs);
		}
	}

	public void stop() {
		server.stop(0);
	}

	private void store(HttpExchange exchange) throws IOException {
		String text = new String(VendorDirectory.readAll(new InflaterInputStream(exchange.getRequestBody())), StandardCharsets.UTF_8);
		synchronized (logs) {
			logs.add(exchange.getRequestURI().getRawQuery() + "\n" + text);
		}
		byte[] answer = "OK\n".getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}
}
