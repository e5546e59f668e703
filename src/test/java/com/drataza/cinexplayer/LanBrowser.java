/*
 * Fetches pages from a local HTTP server on a given port, as a browser elsewhere on the network
 * would, and returns each answer as a Page holding the status, the Location header and the whole
 * body. Both get and upload go through request, which opens one connection per call and never
 * follows redirects. A refused connection becomes status -1 with an empty body instead of an
 * exception. upload builds the multipart body in memory with a fixed boundary before sending it.
 */
package com.drataza.cinexplayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** A web browser on another computer of the phone's Wi-Fi network; here it reaches the phone on 127.0.0.1. */
public final class LanBrowser {

	/** What the phone answered: status (-1 when nothing listens), Location header and body. */
	public static final class Page {
		public final int status;
		public final String location;
		public final byte[] body;

		Page(int status, String location, byte[] body) {
			this.status = status;
			this.location = location;
			this.body = body;
		}

		public String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	private LanBrowser() {
	}

	public static Page get(int port, String path) throws IOException {
		return request(port, path, null, null);
	}

	/** Sends a file as the upload form does (multipart/form-data, field "file"). */
	public static Page upload(int port, String fileName, byte[] content) throws IOException {
		ByteArrayOutputStream form = new ByteArrayOutputStream();
		form.write(("--b0undary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		form.write(content);
		form.write("\r\n--b0undary--\r\n".getBytes(StandardCharsets.UTF_8));
		return request(port, "/upload", "multipart/form-data; boundary=b0undary", form.toByteArray());
	}

	private static Page request(int port, String path, String type, byte[] body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		// Redirects are not followed, so a 3xx status and its Location header reach the caller
		// instead of the target page.
		connection.setInstanceFollowRedirects(false);
		try {
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", type);
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}
			int status = connection.getResponseCode();
			// For statuses of 400 and above, HttpURLConnection throws from getInputStream, so the
			// error stream is read instead. The error stream can be null when the server sent no
			// body, which is why the next line checks it.
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream received = new ByteArrayOutputStream();
			if (in != null) {
				in.transferTo(received);
				in.close();
			}
			return new Page(status, connection.getHeaderField("Location"), received.toByteArray());
		} catch (ConnectException e) {
			return new Page(-1, null, new byte[0]);
		} finally {
			connection.disconnect();
		}
	}
}
