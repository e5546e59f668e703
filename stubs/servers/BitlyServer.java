/*
 * Replacement for the bit.ly v3 API (shorten, in XML), which can't be had. bitlyj 2.0.0 calls
 * the fixed address http://api.bit.ly/v3/, so this server is reached as the phone's HTTP proxy
 * (system properties http.proxyHost=127.0.0.1 and http.proxyPort): it answers
 *   GET http://api.bit.ly/v3/shorten?login&apiKey&longUrl&format=xml
 * with a short link http://bit.ly/<hash> (the same long link keeps its hash), and
 *   GET http://bit.ly/<hash>
 * with a redirect to the long link. A call without login or apiKey gets status 500. It keeps the
 * links it made. Listens on 127.0.0.1 only.
 *
 *   java -cp <classes> servers.BitlyServer [port]
 */
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class BitlyServer {

	/** hash -> long link, in the order they were made */
	private final Map<String, String> links = new LinkedHashMap<String, String>();
	private HttpServer server;

	/** Starts on 127.0.0.1 at the port (0: any free one); returns the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The links made so far: hash -> long link. */
	public synchronized Map<String, String> links() {
		return new LinkedHashMap<String, String>(links);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		Map<String, String> query = new HashMap<String, String>();
		String raw = uri.getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		String hash = uri.getPath().substring(1);
		if (uri.getPath().equals("/v3/shorten")) {
			String longUrl = query.get("longUrl");
			String xml;
			if (isEmpty(query.get("login")) || isEmpty(query.get("apiKey"))) {
				xml = "<status_code>500</status_code><status_txt>MISSING_ARG_LOGIN</status_txt>";
			} else if (isEmpty(longUrl)) {
				xml = "<status_code>500</status_code><status_txt>MISSING_ARG_URI</status_txt>";
			} else {
				String made = null;
				for (Map.Entry<String, String> link : links.entrySet())
					if (link.getValue().equals(longUrl))
						made = link.getKey();
				boolean isNew = made == null;
				if (isNew) {
					made = Integer.toString(links.size() + 1000, 36);
					links.put(made, longUrl);
				}
				xml = "<status_code>200</status_code><status_txt>OK</status_txt><data><url>http://bit.ly/" + made
						+ "</url><hash>" + made + "</hash><global_hash>" + made + "</global_hash><long_url>"
						+ escape(longUrl) + "</long_url><new_hash>" + (isNew ? 1 : 0) + "</new_hash></data>";
			}
			byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + xml + "</response>").getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		} else if (links.containsKey(hash)) {
			exchange.getResponseHeaders().set("Location", links.get(hash));
			exchange.sendResponseHeaders(301, -1);
			exchange.close();
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		}
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public static void main(String[] args) throws IOException {
		int port = new BitlyServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8096);
		System.out.println("bit.ly replacement: run the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + port);
	}
}
