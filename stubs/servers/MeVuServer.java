/*
 * Replacement for the MeVu reporting server, which can't be had. It answers the app's GET
 * requests under any base path with <response><result>...</result></response>:
 *   generate-user-id/?type=T                 -> a new user id;
 *   movie-found-on-device/?user&hash&imdbid  -> the user's movie id for that hash (new or kept);
 *   movie-started-on-device/?user&movie      -> 0, or -1 for an unknown user or movie;
 *   movie-stopped-on-device/?user&movie&stop_time -> the same;
 *   movie-deleted-from-device/?user&movie    -> 0 and the movie is gone, or -1.
 * It keeps every user's movies and a log of what it was sent. Listens on 127.0.0.1 only.
 *
 *   java -cp <classes> servers.MeVuServer [port]
 */
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MeVuServer {

	/** Per user id: movie id -> "hash imdbid". */
	private final Map<String, Map<String, String>> users = new LinkedHashMap<String, Map<String, String>>();
	private final List<String> log = new ArrayList<String>();
	private int nextId = 1;
	private HttpServer server;

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** What the server was sent, oldest first: "<command> <parameters as given>". */
	public synchronized List<String> log() {
		return new ArrayList<String>(log);
	}

	/** The movies the server keeps for a user: movie id -> "hash imdbid". */
	public synchronized Map<String, String> movies(String user) {
		Map<String, String> movies = users.get(user);
		return movies == null ? Collections.<String, String>emptyMap() : new HashMap<String, String>(movies);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
		String command = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		String result = answer(command, query, raw);
		byte[] body = result == null ? new byte[0]
				: ("<?xml version=\"1.0\"?><response><result>" + result + "</result></response>").getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		exchange.sendResponseHeaders(result == null ? 404 : 200, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private synchronized String answer(String command, Map<String, String> query, String raw) {
		log.add(command + " " + raw);
		Map<String, String> movies = users.get(query.get("user"));
		String movie = query.get("movie");
		if (command.equals("generate-user-id")) {
			String user = String.valueOf(nextId++);
			users.put(user, new LinkedHashMap<String, String>());
			return user;
		} else if (command.equals("movie-found-on-device")) {
			if (movies == null)
				return "-1";
			String entry = query.get("hash") + " " + query.get("imdbid");
			for (Map.Entry<String, String> known : movies.entrySet())
				if (known.getValue().equals(entry))
					return known.getKey();
			String id = String.valueOf(nextId++);
			movies.put(id, entry);
			return id;
		} else if (command.equals("movie-started-on-device") || command.equals("movie-stopped-on-device")) {
			return movies != null && movies.containsKey(movie) ? "0" : "-1";
		} else if (command.equals("movie-deleted-from-device")) {
			return movies != null && movies.remove(movie) != null ? "0" : "-1";
		}
		return null;
	}

	public static void main(String[] args) throws IOException {
		new MeVuServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
		System.out.println("MeVu replacement on 127.0.0.1");
	}
}
