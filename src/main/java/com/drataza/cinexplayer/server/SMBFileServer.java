package com.drataza.cinexplayer.server;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

/**
 * Serves one file of a Windows (SMB) share over HTTP, so that the players, which only open local
 * files and URLs, can play it as http://127.0.0.1:port/name. Any path of a GET or HEAD request
 * gets the file. Range requests are answered with 206 and the asked part, so that players can
 * seek. Only clients on this device are served: the share's file must not reach the network.
 */
public class SMBFileServer extends NanoHTTPD {

	private static final String TAG = "SMBFileServer";

	private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();
	static {
		MIME_TYPES.put("mp4", "video/mp4");
		MIME_TYPES.put("m4v", "video/x-m4v");
		MIME_TYPES.put("mkv", "video/x-matroska");
		MIME_TYPES.put("webm", "video/webm");
		MIME_TYPES.put("avi", "video/x-msvideo");
		MIME_TYPES.put("divx", "video/divx");
		MIME_TYPES.put("xvid", "video/x-msvideo");
		MIME_TYPES.put("mov", "video/quicktime");
		MIME_TYPES.put("3gp", "video/3gpp");
		MIME_TYPES.put("wmv", "video/x-ms-wmv");
		MIME_TYPES.put("asf", "video/x-ms-asf");
		MIME_TYPES.put("flv", "video/x-flv");
		MIME_TYPES.put("mpg", "video/mpeg");
		MIME_TYPES.put("mpeg", "video/mpeg");
		MIME_TYPES.put("vob", "video/mpeg");
		MIME_TYPES.put("ts", "video/mp2t");
		MIME_TYPES.put("m2ts", "video/mp2t");
		MIME_TYPES.put("mp3", "audio/mpeg");
		MIME_TYPES.put("m4a", "audio/mp4");
		MIME_TYPES.put("aac", "audio/aac");
		MIME_TYPES.put("ogg", "audio/ogg");
		MIME_TYPES.put("flac", "audio/flac");
		MIME_TYPES.put("wav", "audio/wav");
	}

	private final SmbFile smbFile;

	/**
	 * Starts serving file on port. Only the one file is served, whatever wwwroot holds.
	 */
	public SMBFileServer(int port, File wwwroot, SmbFile file) throws IOException {
		super(port, wwwroot);
		this.smbFile = file;
	}

	@Override
	public Response serve(String uri, String method, Properties header, Properties parms, Properties files) {
		if (!isLocalClient(header))
			return new Response(HTTP_FORBIDDEN, MIME_PLAINTEXT, "FORBIDDEN: Only served on this device.");
		if (smbFile == null)
			return new Response(HTTP_NOTFOUND, MIME_PLAINTEXT, "Error 404, file not found.");
		if (!"GET".equals(method) && !"HEAD".equals(method))
			return new Response("405 Method Not Allowed", MIME_PLAINTEXT, "Only GET and HEAD.");

		try {
			long fileLen = smbFile.length();
			String mime = mimeTypeFor(smbFile.getName());

			final boolean head = "HEAD".equals(method);
			Response r = rangeResponse(header, fileLen, mime, new Content() {
				public InputStream open(long offset) throws IOException {
					return SMBFileServer.this.open(offset, head);
				}
			});
			if (r == null) {
				r = new Response(HTTP_OK, mime, open(0, "HEAD".equals(method)));
				r.addHeader("Content-Length", "" + fileLen);
			}
			r.addHeader("Accept-Ranges", "bytes");
			return r;
		} catch (IOException e) {
			Log.e(TAG, "Error reading " + smbFile, e);
			return new Response(HTTP_INTERNALERROR, MIME_PLAINTEXT, "INTERNAL ERROR: Reading file failed.");
		}
	}

	/**
	 * The file's content from offset on; for a HEAD request, which sends no body, nothing is
	 * opened on the share (the response still tells the length).
	 */
	private InputStream open(long offset, boolean head) throws IOException {
		if (head)
			return new ByteArrayInputStream(new byte[0]);
		SmbFileInputStream in = new SmbFileInputStream(smbFile);
		try {
			long left = offset;
			while (left > 0) {
				long skipped = in.skip(left);
				if (skipped <= 0)
					throw new IOException("Can't seek to " + offset);
				left -= skipped;
			}
			return in;
		} catch (IOException e) {
			in.close();
			throw e;
		}
	}

	/** True when the request comes from this device (NanoHTTPD puts the client in remote-addr). */
	private static boolean isLocalClient(Properties header) {
		String remote = header != null ? header.getProperty("remote-addr") : null;
		if (remote == null)
			return false;
		try {
			return InetAddress.getByName(remote).isLoopbackAddress();
		} catch (UnknownHostException e) {
			return false;
		}
	}

	private static String mimeTypeFor(String name) {
		int dot = name.lastIndexOf('.');
		String mime = dot >= 0 ? MIME_TYPES.get(name.substring(dot + 1).toLowerCase(Locale.US)) : null;
		return mime != null ? mime : "application/octet-stream";
	}
}
