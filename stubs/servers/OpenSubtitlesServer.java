/*
 * Replacement for the OpenSubtitles XML-RPC service (LogIn, LogOut, SearchSubtitles,
 * CheckMovieHash, GetIMDBMovieDetails) and its download and cover hosts, which can't be had.
 * It serves what a folder holds: each video file is a movie, found by its OpenSubtitles hash
 * (computed here) and size; beside it "<name>.imdb" holds its IMDb id, "<name>.png" or
 * "<name>.jpg" its cover, and "<name>[.<more>].<language>.srt" (or .sub, .ssa, .ass, .txt) its
 * subtitles, language as an ISO 639 code. Subtitles download gzipped from /download/<id>.gz, covers from
 * /covers/<name>. The folder is read anew for every call. Listens on 127.0.0.1 only.
 *
 *   java -cp <classes and xmlrpc jars> servers.OpenSubtitlesServer <folder> [port]
 */
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.SAXParserFactory;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.common.TypeFactory;
import org.apache.xmlrpc.common.TypeFactoryImpl;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.parser.XmlRpcRequestParser;
import org.apache.xmlrpc.serializer.DefaultXMLWriterFactory;
import org.apache.xmlrpc.serializer.XmlRpcWriter;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Answers OpenSubtitles XML-RPC calls from the files of one folder, which is read anew for each
 * call, and serves gzipped subtitle downloads and covers from the same local server. Unlike the
 * real service, LogIn accepts any user name and password, and its tokens last until LogOut.
 */
public class OpenSubtitlesServer {

	private static final List<String> SUBTITLES = Arrays.asList("srt", "sub", "ssa", "ass", "txt");
	private static final List<String> OTHERS = Arrays.asList("imdb", "png", "jpg");

	private final File folder;
	private final Set<String> tokens = new HashSet<String>();
	private final Map<String, Integer> downloads = new ConcurrentHashMap<String, Integer>();
	private HttpServer server;

	public OpenSubtitlesServer(File folder) {
		this.folder = folder;
	}

	/** Starts on 127.0.0.1 at the port (0: any free one); returns the XML-RPC address. */
	public String start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/xml-rpc", this::xmlRpc);
		server.createContext("/download/", this::download);
		server.createContext("/covers/", this::cover);
		server.start();
		return base() + "xml-rpc";
	}

	public void stop() {
		server.stop(0);
	}

	/** How often each subtitle file (by name) was downloaded. */
	public Map<String, Integer> downloads() {
		return downloads;
	}

	private String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	private void xmlRpc(HttpExchange exchange) throws IOException {
		try {
			XmlRpcHttpRequestConfigImpl config = new XmlRpcHttpRequestConfigImpl();
			TypeFactory types = new TypeFactoryImpl(new XmlRpcClient());
			XmlRpcRequestParser request = new XmlRpcRequestParser(config, types);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(request);
			reader.parse(new InputSource(exchange.getRequestBody()));
			Object result = call(request.getMethodName(), request.getParams());
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			new XmlRpcWriter(config, new DefaultXMLWriterFactory().getXmlWriter(config, body), types).write(config, result);
			exchange.getResponseHeaders().set("Content-Type", "text/xml");
			send(exchange, 200, body.toByteArray());
		} catch (Exception e) {
			send(exchange, 500, String.valueOf(e).getBytes("UTF-8"));
		}
	}

	private synchronized Object call(String method, List<?> params) throws IOException {
		Map<String, Object> answer = new HashMap<String, Object>();
		if (method.equals("LogIn")) {
			if (String.valueOf(params.get(3)).trim().isEmpty())
				return status(answer, "414 Unknown User Agent");
			String token = UUID.randomUUID().toString().replace("-", "");
			tokens.add(token);
			answer.put("token", token);
			return status(answer, "200 OK");
		}
		if (!tokens.contains(params.get(0)))
			return status(answer, "401 Unauthorized");
		if (method.equals("LogOut")) {
			tokens.remove(params.get(0));
		} else if (method.equals("SearchSubtitles")) {
			List<Object> found = new ArrayList<Object>();
			for (Object query : (Object[]) params.get(1))
				found.addAll(search((Map<?, ?>) query));
			answer.put("data", found.isEmpty() ? (Object) Boolean.FALSE : found.toArray());
		} else if (method.equals("CheckMovieHash")) {
			Map<String, Object> data = new HashMap<String, Object>();
			for (Object hash : (Object[]) params.get(1)) {
				File movie = movieByHash(String.valueOf(hash));
				String imdb = movie == null ? null : imdbId(movie);
				if (imdb == null) {
					data.put(String.valueOf(hash), new Object[0]);
				} else {
					Map<String, Object> hit = new HashMap<String, Object>();
					hit.put("MovieHash", hash);
					hit.put("MovieImdbID", imdb);
					// MovieName is the file name without its extension, not the film's title as
					// the real service gives it.
					hit.put("MovieName", stem(movie.getName()));
					data.put(String.valueOf(hash), hit);
				}
			}
			answer.put("data", data);
		} else if (method.equals("GetIMDBMovieDetails")) {
			for (File movie : movies()) {
				if (String.valueOf(params.get(1)).equals(imdbId(movie))) {
					// Only id, title and, when a cover file exists, cover are given, while the
					// real service also gives fields such as year and rating.
					Map<String, Object> data = new HashMap<String, Object>();
					data.put("id", imdbId(movie));
					data.put("title", stem(movie.getName()));
					File cover = cover(movie);
					if (cover != null)
						data.put("cover", base() + "covers/" + cover.getName());
					answer.put("data", data);
				}
			}
			if (!answer.containsKey("data"))
				return status(answer, "408 Invalid parameters");
		} else {
			return status(answer, "405 Unknown method");
		}
		return status(answer, "200 OK");
	}

	private static Map<String, Object> status(Map<String, Object> answer, String status) {
		answer.put("status", status);
		// The real service reports how long the call took, but here it is always 0.0.
		answer.put("seconds", 0.0);
		return answer;
	}

	private List<Map<String, String>> search(Map<?, ?> query) throws IOException {
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		File movie = movieByHash(String.valueOf(query.get("moviehash")));
		Object size = query.get("moviebytesize");
		if (movie == null || (size != null && Long.parseLong(size.toString()) != movie.length()))
			return found;
		for (File sub : subtitles(movie)) {
			Locale language = new Locale(extension(stem(sub.getName())));
			Integer count = downloads.get(sub.getName());
			Map<String, String> row = new HashMap<String, String>();
			// IDSubtitle is the file's place among all subtitle files of the folder, so adding or
			// removing a subtitle file shifts the ids of later ones, where the real service's ids
			// stay fixed.
			row.put("IDSubtitle", String.valueOf(id(sub)));
			row.put("SubFileName", sub.getName());
			row.put("SubLanguageID", language.getISO3Language());
			row.put("ISO639", language.getLanguage());
			row.put("LanguageName", language.getDisplayLanguage(Locale.ENGLISH));
			row.put("SubFormat", extension(sub.getName()));
			row.put("SubDownloadLink", base() + "download/" + id(sub) + ".gz");
			// Every rating is 0.0, whatever the file.
			row.put("SubRating", "0.0");
			// Download counts start at zero with each server and count only downloads from it.
			row.put("SubDownloadsCnt", String.valueOf(count == null ? 0 : count));
			row.put("MovieHash", hash(movie));
			row.put("MovieByteSize", String.valueOf(movie.length()));
			row.put("MovieName", stem(movie.getName()));
			String imdb = imdbId(movie);
			row.put("IDMovieImdb", imdb == null ? "0" : imdb);
			found.add(row);
		}
		return found;
	}

	private void download(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/download/".length());
		for (File sub : allSubtitles()) {
			if ((id(sub) + ".gz").equals(name)) {
				ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
				GZIPOutputStream out = new GZIPOutputStream(gzipped);
				out.write(Files.readAllBytes(sub.toPath()));
				out.close();
				downloads.merge(sub.getName(), 1, Integer::sum);
				exchange.getResponseHeaders().set("Content-Type", "application/x-gzip");
				send(exchange, 200, gzipped.toByteArray());
				return;
			}
		}
		send(exchange, 404, new byte[0]);
	}

	private void cover(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/covers/".length());
		for (File movie : movies()) {
			File cover = cover(movie);
			if (cover != null && cover.getName().equals(name)) {
				exchange.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png" : "image/jpeg");
				send(exchange, 200, Files.readAllBytes(cover.toPath()));
				return;
			}
		}
		send(exchange, 404, new byte[0]);
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private List<File> files() {
		File[] files = folder.listFiles();
		List<File> list = new ArrayList<File>(files == null ? new ArrayList<File>() : Arrays.asList(files));
		list.sort(null);
		return list;
	}

	private List<File> movies() {
		List<File> movies = new ArrayList<File>();
		for (File f : files())
			if (f.isFile() && !SUBTITLES.contains(extension(f.getName())) && !OTHERS.contains(extension(f.getName())))
				movies.add(f);
		return movies;
	}

	private File movieByHash(String hash) throws IOException {
		for (File movie : movies())
			if (hash(movie).equals(hash))
				return movie;
		return null;
	}

	private List<File> subtitles(File movie) {
		List<File> subs = new ArrayList<File>();
		for (File f : files())
			if (SUBTITLES.contains(extension(f.getName())) && f.getName().startsWith(stem(movie.getName()) + "."))
				subs.add(f);
		return subs;
	}

	private List<File> allSubtitles() {
		List<File> subs = new ArrayList<File>();
		for (File movie : movies())
			subs.addAll(subtitles(movie));
		return subs;
	}

	/** A subtitle's id: its place among the folder's subtitle files, from 1. */
	private int id(File sub) {
		return allSubtitles().indexOf(sub) + 1;
	}

	private String imdbId(File movie) throws IOException {
		File imdb = new File(folder, stem(movie.getName()) + ".imdb");
		return imdb.isFile() ? new String(Files.readAllBytes(imdb.toPath()), "UTF-8").trim().replaceFirst("^tt", "") : null;
	}

	private File cover(File movie) {
		for (String ext : new String[] {".png", ".jpg"}) {
			File cover = new File(folder, stem(movie.getName()) + ext);
			if (cover.isFile())
				return cover;
		}
		return null;
	}

	private static String stem(String name) {
		int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}

	private static String extension(String name) {
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
	}

	/** The OpenSubtitles hash: size plus the 64-bit little-endian words of the first and last 64 KiB. */
	static String hash(File file) throws IOException {
		RandomAccessFile in = new RandomAccessFile(file, "r");
		try {
			long size = in.length();
			long hash = size;
			int chunk = (int) Math.min(65536, size);
			for (long start : new long[] {0, Math.max(0, size - 65536)}) {
				byte[] bytes = new byte[chunk];
				in.seek(start);
				in.readFully(bytes);
				ByteBuffer words = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
				while (words.remaining() >= 8)
					hash += words.getLong();
			}
			return String.format("%016x", hash);
		} finally {
			in.close();
		}
	}

	public static void main(String[] args) throws IOException {
		OpenSubtitlesServer server = new OpenSubtitlesServer(new File(args[0]));
		System.out.println("OpenSubtitles replacement at " + server.start(args.length > 1 ? Integer.parseInt(args[1]) : 8095));
	}
}
