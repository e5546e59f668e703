/*
 * Replacement for the NanoHTTPD 1.x embedded web server (its Properties API), which the app kept in
 * its own package and which no registry serves in that form. It is the base class of HTTPServer and
 * SMBFileServer. Sockets and HTTP parsing are handed on to the served NanoHTTPD 2.3.1
 * (fi.iki.elonen.NanoHTTPD): an inner subclass of it turns each request into the old
 * serve(uri, method, header, parms, files) call and the old Response back into a 2.3.1 response.
 *
 * Old behaviour kept: the server listens from the constructor on; header names are lower case;
 * parms holds the query and form fields; for a POST or PUT, files maps each uploaded field to a
 * temporary file that lives until the response has been sent, and parms maps the field to the
 * file name the browser gave. serveFile answers Range requests (206) for seeking players.
 * Added for the app: when the server has an upload directory, a multipart upload is stored there
 * under the browser's file name and answered with a redirect to /upload/success or /upload/fail,
 * while the library screen shows its upload progress (showUploadProgress, stopUploadProgress) and
 * then rescans (sendRescanMessage) so that the files appear in it; serveAsset serves a file from
 * the app's assets.
 */
package com.drataza.cinexplayer.server;

import android.content.Context;

import com.drataza.cinexplayer.activities.BaseActivity;
import com.drataza.cinexplayer.activities.BrowserActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class NanoHTTPD {

	public static final String HTTP_OK = "200 OK";
	public static final String HTTP_PARTIALCONTENT = "206 Partial Content";
	public static final String HTTP_RANGE_NOT_SATISFIABLE = "416 Requested Range Not Satisfiable";
	public static final String HTTP_REDIRECT = "301 Moved Permanently";
	public static final String HTTP_NOTMODIFIED = "304 Not Modified";
	public static final String HTTP_FORBIDDEN = "403 Forbidden";
	public static final String HTTP_NOTFOUND = "404 Not Found";
	public static final String HTTP_INTERNALERROR = "500 Internal Server Error";

	public static final String MIME_PLAINTEXT = "text/plain";
	public static final String MIME_HTML = "text/html";

	/** After a POST the browser must fetch the result page with GET, and must not cache the move. */
	private static final String HTTP_SEE_OTHER = "303 See Other";

	/** Video and subtitle types that NanoHTTPD 2.3.1's own table lacks. */
	private static final Map<String, String> EXTRA_MIME_TYPES = new HashMap<String, String>();
	static {
		EXTRA_MIME_TYPES.put("mkv", "video/x-matroska");
		EXTRA_MIME_TYPES.put("webm", "video/webm");
		EXTRA_MIME_TYPES.put("avi", "video/x-msvideo");
		EXTRA_MIME_TYPES.put("m4v", "video/x-m4v");
		EXTRA_MIME_TYPES.put("3gp", "video/3gpp");
		EXTRA_MIME_TYPES.put("wmv", "video/x-ms-wmv");
		EXTRA_MIME_TYPES.put("mpg", "video/mpeg");
		EXTRA_MIME_TYPES.put("mpeg", "video/mpeg");
		EXTRA_MIME_TYPES.put("m4a", "audio/mp4");
		EXTRA_MIME_TYPES.put("aac", "audio/aac");
		EXTRA_MIME_TYPES.put("srt", "application/x-subrip");
		EXTRA_MIME_TYPES.put("vtt", "text/vtt");
		EXTRA_MIME_TYPES.put("ico", "image/x-icon");
	}

	private final File myRootDir;
	private final File myUploadDir;
	private final Context myContext;
	private final Engine myEngine;

	/** Listens on port and serves the files under wwwroot (none when null). */
	public NanoHTTPD(int port, File wwwroot) throws IOException {
		this(port, wwwroot, null, null);
	}

	/**
	 * Listens on port. Multipart uploads are stored in uploadDir when it is not null; context gives
	 * the assets for serveAsset.
	 */
	public NanoHTTPD(int port, File wwwroot, File uploadDir, Context context) throws IOException {
		myRootDir = wwwroot;
		myUploadDir = uploadDir;
		myContext = context;
		myEngine = new Engine(port);
		myEngine.start(fi.iki.elonen.NanoHTTPD.SOCKET_READ_TIMEOUT, true);
	}

	/**
	 * Answers one request; runs on a server thread. header names are lower case; parms holds the
	 * query and form fields; files maps upload fields to temporary files. The default serves the
	 * files under wwwroot.
	 */
	public Response serve(String uri, String method, Properties header, Properties parms, Properties files) {
		if (myRootDir == null)
			return new Response(HTTP_NOTFOUND, MIME_PLAINTEXT, "Error 404, file not found.");
		return serveFile(uri, header, myRootDir, true);
	}

	/** Stops listening and closes the open connections. */
	public void stop() {
		myEngine.stop();
	}

	/**
	 * Reads the first range of a "Range: bytes=" header against a file of the given length.
	 * @return {first, last} byte, last clipped to the file; null when there is no usable header
	 */
	protected static long[] byteRange(Properties header, long fileLen) {
		String range = header != null ? header.getProperty("range") : null;
		if (range == null || !range.startsWith("bytes="))
			return null;
		range = range.substring("bytes=".length());
		if (range.indexOf(',') >= 0)
			range = range.substring(0, range.indexOf(','));
		int minus = range.indexOf('-');
		try {
			if (minus > 0) {
				long startFrom = Long.parseLong(range.substring(0, minus).trim());
				String end = range.substring(minus + 1).trim();
				long endAt = end.length() > 0 ? Long.parseLong(end) : -1;
				return new long[] {startFrom, endAt < 0 || endAt >= fileLen ? fileLen - 1 : endAt};
			} else if (minus == 0) {
				long suffix = Long.parseLong(range.substring(1).trim());
				return new long[] {Math.max(0, fileLen - suffix), fileLen - 1};
			}
		} catch (NumberFormatException e) {
			// no usable range: the whole file
		}
		return null;
	}

	/** Content that can be read from an offset on. */
	protected interface Content {
		InputStream open(long offset) throws IOException;
	}

	/**
	 * Answers a request with a Range header: 206 with the range's bytes, or 416 when the range
	 * lies outside the content. Returns null when the request asks for no range.
	 */
	protected static Response rangeResponse(Properties header, long fileLen, String mime, Content content) throws IOException {
		long[] range = byteRange(header, fileLen);
		if (range == null)
			return null;
		Response r;
		if (range[0] >= fileLen || range[1] < range[0]) {
			r = new Response(HTTP_RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
			r.addHeader("Content-Range", "bytes */" + fileLen);
		} else {
			r = new Response(HTTP_PARTIALCONTENT, mime, content.open(range[0]));
			r.addHeader("Content-Length", "" + (range[1] - range[0] + 1));
			r.addHeader("Content-Range", "bytes " + range[0] + "-" + range[1] + "/" + fileLen);
		}
		return r;
	}

	/**
	 * Serves the file uri (relative to homeDir, with or without a leading "/"), honouring a Range
	 * header ("bytes=start-end", "bytes=start-" or "bytes=-suffix") and If-None-Match.
	 */
	public Response serveFile(String uri, Properties header, File homeDir, boolean allowDirectoryListing) {
		if (homeDir == null || !homeDir.isDirectory())
			return new Response(HTTP_INTERNALERROR, MIME_PLAINTEXT,
					"INTERNAL ERROR: serveFile(): given homeDir is not a directory.");

		uri = uri.trim().replace(File.separatorChar, '/');
		if (uri.indexOf('?') >= 0)
			uri = uri.substring(0, uri.indexOf('?'));
		if (uri.startsWith("..") || uri.endsWith("..") || uri.contains("../"))
			return new Response(HTTP_FORBIDDEN, MIME_PLAINTEXT, "FORBIDDEN: Won't serve ../ for security reasons.");

		File f = new File(homeDir, uri);
		if (!f.exists())
			return new Response(HTTP_NOTFOUND, MIME_PLAINTEXT, "Error 404, file not found.");

		if (f.isDirectory()) {
			if (!uri.endsWith("/")) {
				String location = uri + "/";
				Response r = new Response(HTTP_REDIRECT, MIME_HTML,
						"<html><body>Redirected: <a href=\"" + location + "\">" + location + "</a></body></html>");
				r.addHeader("Location", location);
				return r;
			}
			if (new File(f, "index.html").isFile())
				f = new File(f, "index.html");
			else if (new File(f, "index.htm").isFile())
				f = new File(f, "index.htm");
			else if (allowDirectoryListing && f.canRead())
				return new Response(HTTP_OK, MIME_HTML, listDirectory(uri, f));
			else
				return new Response(HTTP_FORBIDDEN, MIME_PLAINTEXT, "FORBIDDEN: No directory listing.");
		}

		try {
			String mime = mimeTypeFor(f.getName());
			long fileLen = f.length();
			String etag = Integer.toHexString((f.getAbsolutePath() + f.lastModified() + "" + fileLen).hashCode());

			final File file = f;
			Response r = rangeResponse(header, fileLen, mime, new Content() {
				public InputStream open(long offset) throws IOException {
					FileInputStream fis = new FileInputStream(file);
					skipFully(fis, offset);
					return fis;
				}
			});
			if (r == null && header != null && etag.equals(header.getProperty("if-none-match"))) {
				r = new Response(HTTP_NOTMODIFIED, mime, "");
			} else if (r == null) {
				r = new Response(HTTP_OK, mime, new FileInputStream(f));
				r.addHeader("Content-Length", "" + fileLen);
			}
			r.addHeader("Accept-Ranges", "bytes");
			r.addHeader("ETag", etag);
			return r;
		} catch (IOException e) {
			return new Response(HTTP_FORBIDDEN, MIME_PLAINTEXT, "FORBIDDEN: Reading file failed.");
		}
	}

	/** Serves a file from the app's assets, such as "server/loading.gif". */
	public Response serveAsset(String assetPath, Properties header) {
		if (myContext == null)
			return new Response(HTTP_NOTFOUND, MIME_PLAINTEXT, "Error 404, file not found.");
		InputStream in = null;
		try {
			in = myContext.getAssets().open(assetPath);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			copy(in, bytes);
			return new Response(HTTP_OK, mimeTypeFor(assetPath), new ByteArrayInputStream(bytes.toByteArray()));
		} catch (IOException e) {
			return new Response(HTTP_NOTFOUND, MIME_PLAINTEXT, "Error 404, file not found.");
		} finally {
			closeQuietly(in);
		}
	}

	/** An HTTP response: status line text ("200 OK"), MIME type, body and extra headers. */
	public static class Response {
		public String status;
		public String mimeType;
		public InputStream data;
		public Properties header = new Properties();

		/** An empty "200 OK" response. */
		public Response() {
			this.status = HTTP_OK;
		}

		public Response(String status, String mimeType, InputStream data) {
			this.status = status;
			this.mimeType = mimeType;
			this.data = data;
		}

		/** The text is sent as UTF-8. */
		public Response(String status, String mimeType, String txt) {
			this.status = status;
			this.mimeType = mimeType;
			this.data = new ByteArrayInputStream(txt.getBytes(StandardCharsets.UTF_8));
		}

		public void addHeader(String name, String value) {
			header.put(name, value);
		}
	}

	/** The served NanoHTTPD 2.3.1 server that does the socket and HTTP work. */
	private class Engine extends fi.iki.elonen.NanoHTTPD {

		Engine(int port) {
			super(port);
			setTempFileManagerFactory(new fi.iki.elonen.NanoHTTPD.TempFileManagerFactory() {
				@Override
				public fi.iki.elonen.NanoHTTPD.TempFileManager create() {
					return new TempFiles();
				}
			});
		}

		@Override
		public fi.iki.elonen.NanoHTTPD.Response serve(fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
			return handle(session);
		}

		/** NanoHTTPD 1.x never compressed, and compression breaks the Content-Length of ranges. */
		@Override
		protected boolean useGzipWhenAccepted(fi.iki.elonen.NanoHTTPD.Response r) {
			return false;
		}
	}

	/**
	 * The temporary files of one request, deleted after its response was sent. Unlike 2.3.1's own
	 * manager it stays quiet about a file that storeUploads has moved away.
	 */
	private static class TempFiles implements fi.iki.elonen.NanoHTTPD.TempFileManager {
		private final File dir = new File(System.getProperty("java.io.tmpdir"));
		private final List<fi.iki.elonen.NanoHTTPD.TempFile> files = new ArrayList<fi.iki.elonen.NanoHTTPD.TempFile>();

		@Override
		public fi.iki.elonen.NanoHTTPD.TempFile createTempFile(String filenameHint) throws Exception {
			fi.iki.elonen.NanoHTTPD.TempFile file = new fi.iki.elonen.NanoHTTPD.DefaultTempFile(dir);
			files.add(file);
			return file;
		}

		@Override
		public void clear() {
			for (fi.iki.elonen.NanoHTTPD.TempFile file : files) {
				try {
					file.delete();
				} catch (Exception ignored) {
					// moved into the upload directory
				}
			}
			files.clear();
		}
	}

	/** A status given as the old status line text, such as "206 Partial Content". */
	private static class StatusLine implements fi.iki.elonen.NanoHTTPD.Response.IStatus {
		private final String line;

		StatusLine(String line) {
			this.line = line != null ? line : HTTP_OK;
		}

		@Override
		public String getDescription() {
			return line;
		}

		@Override
		public int getRequestStatus() {
			String code = line.trim();
			if (code.indexOf(' ') > 0)
				code = code.substring(0, code.indexOf(' '));
			try {
				return Integer.parseInt(code);
			} catch (NumberFormatException e) {
				return 500;
			}
		}
	}

	/** One request: from the 2.3.1 session to the old serve call and back. */
	private fi.iki.elonen.NanoHTTPD.Response handle(fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
		Map<String, String> uploads = new HashMap<String, String>();
		fi.iki.elonen.NanoHTTPD.Method method = session.getMethod();
		if (method == fi.iki.elonen.NanoHTTPD.Method.POST || method == fi.iki.elonen.NanoHTTPD.Method.PUT) {
			try {
				session.parseBody(uploads);
			} catch (IOException e) {
				return toServed(new Response(HTTP_INTERNALERROR, MIME_PLAINTEXT,
						"SERVER INTERNAL ERROR: IOException: " + e.getMessage()), false);
			} catch (fi.iki.elonen.NanoHTTPD.ResponseException e) {
				return toServed(new Response(e.getStatus().getDescription(), MIME_PLAINTEXT, e.getMessage()), false);
			}
		}

		Properties header = new Properties();
		header.putAll(session.getHeaders());
		Map<String, List<String>> parameters = session.getParameters();
		Properties parms = new Properties();
		for (Map.Entry<String, List<String>> p : parameters.entrySet()) {
			if (p.getValue() != null && !p.getValue().isEmpty() && p.getValue().get(0) != null)
				parms.put(p.getKey(), p.getValue().get(0));
		}
		Properties files = new Properties();
		files.putAll(uploads);

		Response r;
		try {
			String contentType = header.getProperty("content-type", "");
			if (myUploadDir != null && method == fi.iki.elonen.NanoHTTPD.Method.POST && !uploads.isEmpty()
					&& contentType.toLowerCase(Locale.US).startsWith("multipart/form-data"))
				r = storeUploads(uploads, parameters);
			else
				r = serve(session.getUri(), method.name(), header, parms, files);
			if (r == null)
				r = new Response(HTTP_INTERNALERROR, MIME_PLAINTEXT, "SERVER INTERNAL ERROR: serve() returned a null response.");
		} catch (RuntimeException e) {
			r = new Response(HTTP_INTERNALERROR, MIME_PLAINTEXT, "SERVER INTERNAL ERROR: " + e);
		}
		return toServed(r, method == fi.iki.elonen.NanoHTTPD.Method.HEAD);
	}

	private static fi.iki.elonen.NanoHTTPD.Response toServed(Response r, boolean head) {
		StatusLine status = new StatusLine(r.status);
		long length = -1;
		for (String name : r.header.stringPropertyNames()) {
			if (name.equalsIgnoreCase("Content-Length")) {
				try {
					length = Long.parseLong(r.header.getProperty(name).trim());
				} catch (NumberFormatException ignored) {
				}
			}
		}
		if (length < 0 && r.data instanceof ByteArrayInputStream)
			length = ((ByteArrayInputStream) r.data).available();

		fi.iki.elonen.NanoHTTPD.Response served;
		if (head) {
			closeQuietly(r.data);
			served = new HeadResponse(status, r.mimeType, r.data == null ? 0 : length);
		} else if (r.data == null)
			served = fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(status, r.mimeType, null, 0);
		else if (length >= 0)
			served = fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(status, r.mimeType, r.data, length);
		else
			served = fi.iki.elonen.NanoHTTPD.newChunkedResponse(status, r.mimeType, r.data);
		// 2.3.1 writes the Content-Length line itself
		for (String name : r.header.stringPropertyNames())
			if (!name.equalsIgnoreCase("Content-Length"))
				served.addHeader(name, r.header.getProperty(name));
		return served;
	}

	/**
	 * The answer to a HEAD request: the headers of the GET answer and no body (2.3.1 would send
	 * the body of a fixed-length response).
	 */
	private static class HeadResponse extends fi.iki.elonen.NanoHTTPD.Response {
		private final long length;

		HeadResponse(fi.iki.elonen.NanoHTTPD.Response.IStatus status, String mimeType, long length) {
			super(status, mimeType, new ByteArrayInputStream(new byte[0]), 0);
			this.length = length;
		}

		@Override
		protected long sendContentLengthHeaderIfNotAlreadyPresent(PrintWriter pw, long defaultSize) {
			if (length >= 0)
				pw.print("Content-Length: " + length + "\r\n");
			return 0;
		}
	}

	/**
	 * Moves the uploaded files into the upload directory and redirects to the result page. The
	 * library shows its upload progress meanwhile and rescans for the new files afterwards.
	 */
	private Response storeUploads(Map<String, String> uploads, Map<String, List<String>> parameters) {
		if (myContext instanceof BrowserActivity)
			((BrowserActivity) myContext).showUploadProgress();
		boolean ok = true;
		for (Map.Entry<String, String> upload : uploads.entrySet()) {
			String name = uploadFileName(upload.getKey(), parameters);
			ok &= name != null && moveUpload(new File(upload.getValue()), name);
		}
		if (myContext instanceof BrowserActivity)
			((BrowserActivity) myContext).stopUploadProgress();
		if (myContext instanceof BaseActivity)
			((BaseActivity) myContext).sendRescanMessage();
		String location = ok ? "/upload/success" : "/upload/fail";
		Response r = new Response(HTTP_SEE_OTHER, MIME_HTML,
				"<html><body>Redirected: <a href=\"" + location + "\">" + location + "</a></body></html>");
		r.addHeader("Location", location);
		return r;
	}

	/**
	 * The browser's file name of an upload field. NanoHTTPD 2.3.1 keys a field's second and later
	 * files as field2, field3 …, and keeps their names as further values of the field.
	 */
	private static String uploadFileName(String key, Map<String, List<String>> parameters) {
		List<String> names = parameters.get(key);
		if (names != null && !names.isEmpty())
			return names.get(0);
		for (int i = key.length() - 1; i > 0 && Character.isDigit(key.charAt(i)); i--) {
			names = parameters.get(key.substring(0, i));
			int index = Integer.parseInt(key.substring(i)) - 1;
			if (names != null && index >= 0 && index < names.size())
				return names.get(index);
		}
		return null;
	}

	private boolean moveUpload(File temp, String fileName) {
		String name = fileName.replace('\\', '/');
		name = name.substring(name.lastIndexOf('/') + 1).trim();
		if (name.length() == 0 || name.equals(".") || name.equals("..") || !temp.isFile())
			return false;
		if (!myUploadDir.isDirectory() && !myUploadDir.mkdirs())
			return false;

		File target = new File(myUploadDir, name);
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		for (int n = 2; target.exists(); n++)
			target = new File(myUploadDir, base + " (" + n + ")" + ext);

		if (temp.renameTo(target))
			return true;
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(temp);
			out = new FileOutputStream(target);
			copy(in, out);
			out.close();
			out = null;
			return true;
		} catch (IOException e) {
			target.delete();
			return false;
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	private static String listDirectory(String uri, File dir) {
		String[] names = dir.list();
		if (names == null)
			names = new String[0];
		Arrays.sort(names);
		StringBuilder sb = new StringBuilder("<html><body><h1>Directory " + escapeHtml(uri) + "</h1><br/>");
		if (uri.length() > 1) {
			String up = uri.substring(0, uri.length() - 1);
			int slash = up.lastIndexOf('/');
			if (slash >= 0)
				sb.append("<b><a href=\"").append(encodeUri(up.substring(0, slash + 1))).append("\">..</a></b><br/>");
		}
		for (String name : names) {
			boolean isDir = new File(dir, name).isDirectory();
			String shown = isDir ? name + "/" : name;
			sb.append("<a href=\"").append(encodeUri(uri + shown)).append("\">").append(escapeHtml(shown)).append("</a><br/>");
		}
		return sb.append("</body></html>").toString();
	}

	/** Percent-encodes each path segment, keeping the slashes. */
	private static String encodeUri(String uri) {
		StringBuilder sb = new StringBuilder();
		String[] segments = uri.split("/", -1);
		for (int i = 0; i < segments.length; i++) {
			if (i > 0)
				sb.append('/');
			try {
				sb.append(URLEncoder.encode(segments[i], "UTF-8").replace("+", "%20"));
			} catch (UnsupportedEncodingException e) {
				sb.append(segments[i]);
			}
		}
		return sb.toString();
	}

	private static String escapeHtml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String mimeTypeFor(String name) {
		int dot = name.lastIndexOf('.');
		String mime = dot >= 0 ? EXTRA_MIME_TYPES.get(name.substring(dot + 1).toLowerCase(Locale.US)) : null;
		return mime != null ? mime : fi.iki.elonen.NanoHTTPD.getMimeTypeForFile(name);
	}

	private static void skipFully(InputStream in, long count) throws IOException {
		while (count > 0) {
			long skipped = in.skip(count);
			if (skipped <= 0) {
				if (in.read() == -1)
					throw new IOException("Unexpected end of file");
				skipped = 1;
			}
			count -= skipped;
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[64 * 1024];
		int read;
		while ((read = in.read(buffer)) != -1)
			out.write(buffer, 0, read);
	}

	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
	}
}
