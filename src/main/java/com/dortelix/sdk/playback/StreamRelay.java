/*
 * A per-connection thread that relays media over HTTP: it reads one request from a client socket,
 * maps its path to a registered source and streams that source back. A key can come from
 * PlaylistParser, whose sources are read through PlaylistInputStream, or from buildCacheKey, whose
 * sources are fetched by re-sending the rewritten request to the remote host. When required, it
 * writes its own response header with DLNA fields before copying the body in blocks. Meanwhile a
 * ThroughputMonitor logs rates from counters it shares with the copy loop. close unregisters the
 * key and closes the sockets and stream.
 */
package com.dortelix.sdk.playback;

import android.os.SystemClock;

import com.dortelix.sdk.ZappoTVMediaItem.MediaType;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Calendar;
import java.util.HashMap;

public class StreamRelay extends Thread {
	/* Maps each MediaType to its case in buildCacheKey */
	private static int[] mediaTypeOrdinals;
	/**
	 * Maps each cache key to its source url; every access here locks on the map itself.
	 */
	public static HashMap<String, String> proxiedUrls = new HashMap<String, String>();
	private static final Class<?> logClass = StreamRelay.class;
	private Socket clientSocket;
	private Socket remoteSocket;
	private int sessionId;
	private volatile String currentKey = null;
	private volatile String currentUrl = null;
	private InputStream upstream = null;
	/**
	 * Bytes sent since the monitor's last report; changed only while holding this relay's lock, by
	 * the copy loop and the monitor.
	 */
	private Integer byteCount = 0;
	private int totalBytes = 0;
	private long intervalStart = 1;
	private long startTime = 1;

	/**
	 * Builds a lazily cached table from MediaType ordinal to the case number buildCacheKey
	 * switches on; slots not set stay 0 and take the default case. Each store catches
	 * NoSuchFieldError, so a constant missing at run time leaves its slot 0 instead of failing.
	 */
	private static int[] buildMediaTypeMap() {
		if (mediaTypeOrdinals != null) {
			return mediaTypeOrdinals;
		}
		int[] myMap = new int[MediaType.values().length];
		try {
			myMap[MediaType.AUDIO.ordinal()] = 3;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			myMap[MediaType.AUDIOSTREAM.ordinal()] = 4;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			myMap[MediaType.IMAGE.ordinal()] = 5;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			myMap[MediaType.UNKNOWN.ordinal()] = 6;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			myMap[MediaType.VIDEO.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			myMap[MediaType.VIDEOSTREAM.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}

		mediaTypeOrdinals = myMap;
		return mediaTypeOrdinals;
	}

	public StreamRelay(Socket clientSocket, int sessionId) {
		setName("ProxySender | Thread");
		this.clientSocket = clientSocket;
		this.sessionId = sessionId;
	}

	public static String buildCacheKey(String url, MediaType type) {
		url = url.replaceFirst("^http:/", "");
		String ext;
		/* Guess filename extension from MediaType */
		switch (buildMediaTypeMap()[type.ordinal()]) {
		case 1: /* video */
			ext = "mp4";
			break;
		case 3: /* audio */
			ext = "mp3";
			break;
		default:
			ext = MimeResolver.getExtension(url);
			break;
		}
		/* Key starts with the media type */
		String key = type.toString() + "__";
		key += MimeResolver.hash(url);
		// A null extension leaves the key with no dot suffix.
		if (ext != null) {
			key += "." + ext;
		}
		synchronized (proxiedUrls) { proxiedUrls.put(key, url); }
		return key;
	}

	@Override
	public void run() {
		this.startTime = Calendar.getInstance().getTimeInMillis();
		Long startTime = new Long(this.startTime);

		try {
			Logger2.getLogger(logClass).debug("(S" + sessionId + ") Thread");
			// Only the first read, at most 800 bytes, is parsed; trim drops the zero bytes left in
			// the rest of the buffer.
			byte data[] = new byte[800];
			InputStream dis = clientSocket.getInputStream();
			dis.read(data);
			String dumpString = new String(data);
			dumpString = dumpString.trim();
			RegAct request = new RegAct(dumpString);
			Logger2.getLogger(logClass).debug("(S" + sessionId + ") Parsed incoming header");
			boolean isPlaylist = false;

			/* Strip the query string and slashes from the URI */
			String key = request.uri.split("\\?")[0].replaceAll("/", "");
			// For example "/KEY.mp4?x=1" becomes "KEY.mp4"; it is kept so close can unregister it.
			this.currentKey = key;
			// Playlist keys are checked first, so a key registered in both places is served as a
			// playlist.
			String url = PlaylistParser.lookupPlaylist(key);
			if (url != null) {
				isPlaylist = true;
			} else {
				synchronized (proxiedUrls) { url = proxiedUrls.get(key); }
			}

			if (url == null) {
				// Wait a bit and look up again
				SystemClock.sleep(500);
				url = PlaylistParser.lookupPlaylist(key);
				if (url != null) {
					isPlaylist = true;
				} else {
					synchronized (proxiedUrls) { url = proxiedUrls.get(key); }
				}

				if (url == null) {
					if ("mp4init.mp4".equals(key)) {
						try {
							OutputStream innerOut = clientSocket
									.getOutputStream();
							PrintStream printOut = new PrintStream(innerOut,
									true);
							Reg result = new Reg();
							printOut.write(result.toString().getBytes());
							printOut.flush();
							printOut.close();
						} catch (IOException e) {
							Logger2.getLogger(logClass).warn(
									"Eff-up in deliverMP4InitResponse");
						}

						return;
					}

					try {
						OutputStream innerOut = clientSocket.getOutputStream();
						PrintStream printOut = new PrintStream(innerOut, true);
						// Marked as a response by clearing isRequest before it is written.
						RegAct result = new RegAct(
								"HTTP/1.1 404 Not Found\r\n"
										+ "Content-Type: text/html; charset=utf-8\r\n");
						result.isRequest = false;
						printOut.write(result.toString().getBytes());
						printOut.flush();
						printOut.close();
					} catch (IOException e) {
						Logger2.getLogger(logClass).warn("Eff-up in deliver404Response");
					}

					return;
				}
			}

			this.currentUrl = url;

			this.upstream = null;
			boolean isAudio = false;
			boolean isImage = false;
			if (isPlaylist) {
				Logger2.getLogger(logClass).debug("serving VideoStream, " + url);
				this.upstream = new PlaylistInputStream(url);
			} else {
				/* Regular stream */
				String[] urlWithoutProtocol = url.split("/");
				/* Remote address, with the port if specified */
				String addressAndPort = urlWithoutProtocol[1];
				/* Path components follow the remote address/port */
				String objectPath = "";
				for (int i = 2; i < urlWithoutProtocol.length; i++) {
					objectPath += "/" + urlWithoutProtocol[i];
				}
				String remoteAddress = addressAndPort;
				// The port defaults to 80 unless the host part holds a colon; a port that is not
				// numeric throws, and the generic handler at the end logs it.
				int remotePort = 80;
				int delim = addressAndPort.indexOf(":");
				/* Port specified */
				if (delim != -1) {
					remotePort = new Integer(addressAndPort
							.substring(delim + 1));
					remoteAddress = addressAndPort.substring(0, delim);
				}

				/* Alter the incoming request a bit and re-create it */
				request.uri = objectPath;
				// Only the URI and Host field are changed; the client's other parsed fields are
				// forwarded.
				request.fields[RegAct.Field.HOST.ordinal()][1] = remoteAddress;
				String relayRequest = request.toString();

				/* Open socket to remote server */
				remoteSocket = new Socket(remoteAddress, remotePort);
				Logger2.getLogger(logClass).debug("(S" + sessionId + ") Relay request");
				/* Get output stream to remote server */
				OutputStream innerOut = remoteSocket.getOutputStream();
				PrintStream printOut = new PrintStream(innerOut);
				// The stream is flushed but not closed, so the remote socket stays open for the
				// reply.
				printOut.write(relayRequest.getBytes());
				printOut.flush();
				this.upstream = remoteSocket.getInputStream();
				isAudio = url.endsWith(".mp3");
				isImage = (!isAudio && (url.endsWith(".jpeg")
						|| url.endsWith(".jpg") || url.endsWith(".bmp") || url
							.endsWith(".gif")));
				if (isAudio) {
					this.upstream = HttpClient2.wrapAudioStream(this.upstream);
				}
			}

			this.upstream = new DataInputStream(this.upstream);

			OutputStream innerOut = clientSocket.getOutputStream();
			PrintStream printOut = new PrintStream(innerOut, true);
			boolean writeHeader = true;
			// Playlists always get a header of their own: the stream of their segments has none.
			if (!isPlaylist) {
				// Regular streams get a rewritten header only if the request has a GETCF field
				writeHeader = (request.fields[RegAct.Field.GETCF.ordinal()][1] != null);
			}
			// The first read, at most 1000 bytes, must hold the whole upstream header, whose end
			// is the blank line CR LF CR LF.
			if (writeHeader) {
				data = new byte[1000];
				int totalBytesRead = this.upstream.read(data);
				byte[] newLine = "\r\n\r\n".getBytes();
				int headerEnd = indexOfBytes(data, newLine);
				// A playlist stream has no header, so all bytes read are body; otherwise a
				// headerEnd of 120 gives 124 header bytes and the remainder as body.
				int headerSize = isPlaylist ? 0 : headerEnd + newLine.length;

				int restSize = totalBytesRead
						- headerSize;
				final byte[] headerBytes = new byte[headerSize];
				final byte[] restBytes = new byte[restSize];
				System.arraycopy(data, 0, headerBytes, 0, headerSize);
				System.arraycopy(data, headerSize, restBytes, 0, restSize);
				String decodedHeader = new String(headerBytes).trim();

				Logger2.getLogger(logClass).debug(
						"(S" + sessionId + ") Response: " + totalBytesRead
								+ " bytes, header:" + headerSize
								+ " bytes, rest: " + restSize + " bytes");

				// Status-line parts the parse leaves null default to HTTP/1.1 200 OK.
				RegAct proxyHeader = new RegAct(decodedHeader);
				proxyHeader.isRequest = false;
				if (proxyHeader.protocol == null) {
					proxyHeader.protocol = "HTTP/1.1";
				}
				if (proxyHeader.statusCode == null) {
					proxyHeader.statusCode = "200";
				}
				if (proxyHeader.statusText == null) {
					proxyHeader.statusText = "OK";
				}

				if (isAudio && proxyHeader.getContentType() == null) {
					proxyHeader.setContentType("audio/mpeg");
				}
				if (isPlaylist && proxyHeader.getContentType() == null) {
					proxyHeader.setContentType(PlaylistParser.getMimeType());
				}

				Logger2.getLogger(logClass).debug(
						"(S" + sessionId + ") Relay header with injected dlna fields");

				/* If setting 'NoDLNACFInHeader' is set, leave out the DLNA content features unless serving an image */
				boolean disableDLNAContentRange = !isImage && DlnaUtils.isSettingEnabled("NoDLNACFInHeader");

				/* Set DLNA profile explicitly based on content type */
				if (!disableDLNAContentRange) {
					// Playlists get a profile chosen by device name, null for renderers
					// PlaylistParser does not list; other streams get one from the content type.
					proxyHeader.setContentFeatures(isPlaylist ? PlaylistParser.getDlnaProfile(PlaybackController.getCurrentDeviceName()) : DlnaUtils.getDlnaProfile(proxyHeader.getContentType()));
				} else {
					proxyHeader.setContentFeatures(null);
				}

				proxyHeader.fields[RegAct.Field.TRANSFERMODE.ordinal()][1] = "Streaming";
				printOut.write(proxyHeader.toString().getBytes());

				// Body bytes that came with the header are sent before the copy loop so none are
				// skipped.
				if (restSize > 0) {
					Logger2.getLogger(logClass).debug(
							"(S" + sessionId + ") Relay rest, bytes: "
									+ restSize);
					printOut.write(restBytes);
				}
			}

			Logger2.getLogger(logClass).debug("(S" + sessionId + ") Relay response data");
			byte[] buffer;
			buffer = new byte[33344];

			// Reset so the average rate, which the monitor computes from this field, leaves out
			// header handling.
			this.startTime = Calendar.getInstance().getTimeInMillis();

			ThroughputMonitor bwMon = new ThroughputMonitor();
			bwMon.start();
			try {
				while (true) {
					int blockSize = this.upstream.read(buffer);
					if (blockSize == -1) {
						break;
					}
					printOut.write(buffer, 0, blockSize);
					synchronized (StreamRelay.this) {
						byteCount += blockSize;
					}
					totalBytes += blockSize;
				}
			} finally {
				// Stops the monitor even when a write fails; it leaves its loop after the current
				// sleep.
				bwMon.running = false;
			}

			printOut.flush();

			Logger2.getLogger(logClass).debug(
					"(S" + sessionId + ") Transmitted total of " + totalBytes
							+ " bytes");
			Long endTime = Calendar.getInstance().getTimeInMillis();

			Logger2.getLogger(logClass).debug(
					"(S" + sessionId + ") Send time: "
							+ new Double(new Long(endTime - this.startTime)
									.doubleValue() / 1000) + "s");

			this.upstream.close();
			printOut.close();
		} catch (SocketException e) {
			// proxy/socket closed
			Logger2.getLogger(logClass).debug("(S" + sessionId + ") Connection closed");
		} catch (Exception e) {
			Logger2.getLogger(logClass).error("(S" + sessionId + ") Error: " + HttpClient2.formatException(e));
		}
	}

	/**
	 * Closing the sockets from another thread makes blocked reads or writes in run throw
	 * SocketException, which run logs as a closed connection. After the key is removed, later
	 * requests for it get a 404.
	 */
	public final void close() throws IOException {
		if (currentKey != null) {
			synchronized (proxiedUrls) { proxiedUrls.remove(currentKey); }
			PlaylistParser.unregister(currentKey);
		}
		if (remoteSocket != null) {
			remoteSocket.close();
		}
		if (clientSocket != null) {
			clientSocket.close();
		}
		if (upstream != null) {
			upstream.close();
		}
	}

	/** search the data byte array for the first occurrence 
	* of the byte array pattern
	* @param data 
	* @param pattern 
	* @return the index of the first match, or -1 if there is none
	*/
	private static int indexOfBytes(byte[] data, byte[] pattern) {
		// Knuth-Morris-Pratt search: j counts the pattern bytes matched so far and falls back
		// through the failure table on a mismatch. For CR LF CR LF in "ab\r\n\r\n" the match
		// completes at i=5, returning 5-4+1=2.
		int[] failure = computeFailure(pattern);

		int j = 0;
		if (data.length == 0) {
			return -1;
		}

		for (int i = 0; i < data.length; i++) {
			while (j > 0 && pattern[j] != data[i]) {
				j = failure[j - 1];
			}
			if (pattern[j] == data[i]) {
				j++;
			}
			if (j == pattern.length) {
				return i - pattern.length + 1;
			}
		}
		return -1;
	}

	/** 
    	* Computes the failure function using a boot-strapping process, 
    	* where the pattern is matched against itself. 
    	*/
	private static int[] computeFailure(byte[] pattern) {
		// failure[i] is the length of the longest proper prefix of pattern that is also a suffix
		// of pattern[0..i]; for CR LF CR LF it is {0,0,1,2}.
		int[] failure = new int[pattern.length];

		int j = 0;
		for (int i = 1; i < pattern.length; i++) {
			while (j > 0 && pattern[j] != pattern[i]) {
				j = failure[j - 1];
			}
			if (pattern[j] == pattern[i]) {
				j++;
			}
			failure[i] = j;
		}
		return failure;
	}

	/**
	 * Check if the request is for the resource this relay serves.
	 * @param recv
	 * @return true if the request's URI equals the current url
	 */
	public final boolean matchesRequest(BRecv recv) {
		// Compares the full request URI with the source url rather than the key; before run
		// resolves a url this always returns false.
		if (recv != null) {
			String url = recv.getURI();
			if (url != null && url.equals(this.currentUrl)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * It keeps track of the throughput for receiving and sending data
	 */
	final class ThroughputMonitor extends Thread {
		volatile boolean running = true;

		@Override
		public final void run() {

			// Every 2 seconds it logs the rate since the last report and the average since
			// startTime, in units of 1024 bytes per second. For example, 66688 bytes in 2 s gives
			// 32.56.
			while (running) {
				Long now = Calendar.getInstance().getTimeInMillis();
				Double thruTime = new Double(now - intervalStart) / 1000;
				double thruput = byteCount / 1024.0;
				thruput /= thruTime;
				Double runTime = new Double(now - startTime) / 1000;
				double totalThruput = totalBytes / 1024.0;
				totalThruput /= runTime;
				Logger2.getLogger(logClass).debug(
						String.format(
								"Proxy momentary throughput: %.2f kb/s, average throughput: %.2f kb/s",
								thruput, totalThruput));
				// Reset under the same lock the copy loop holds while adding.
				synchronized (StreamRelay.this) {
					byteCount = 0;
					intervalStart = now;
				}
				SystemClock.sleep(2000);
			}
		}

		private ThroughputMonitor() {
		}
	}
}
