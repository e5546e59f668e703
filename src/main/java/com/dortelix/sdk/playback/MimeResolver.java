package com.dortelix.sdk.playback;

import com.dortelix.sdk.ZappoTVMediaItem;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Media type, container and time helpers shared by the client and the service.
 */
public final class MimeResolver {

	private MimeResolver() {
	}

	/**
	 * @return "hh:mm:ss" as seconds; 0 for null or text that is no time
	 */
	public static int toSeconds(String time) {
		int seconds = 0;
		if (time != null) {
			try {
				for (String part : time.trim().split(":")) {
					seconds = seconds * 60 + (int) Double.parseDouble(part);
				}
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return seconds;
	}

	/** @return the seconds as "hh:mm:ss" */
	public static String formatTime(int seconds) {
		int s = Math.max(0, seconds);
		return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
	}

	/**
	 * @return the extension of the url's path in lower case, without query or fragment, or null
	 */
	public static String getExtension(String url) {
		if (url == null) {
			return null;
		}
		String path = url.replaceFirst("[?#].*$", "");
		int slash = path.lastIndexOf('/');
		int dot = path.lastIndexOf('.');
		if (dot <= slash || dot == path.length() - 1) {
			return null;
		}
		return path.substring(dot + 1).toLowerCase(Locale.US);
	}

	/**
	 * @return the container of the item: its url's extension, else the subtype of its MIME type;
	 *         "" when neither tells
	 */
	public static String resolve(ZappoTVMediaItem item) {
		String ext = getExtension(item.getURI());
		if (ext != null) {
			return ext;
		}
		String mime = item.getMIMEType();
		if (mime != null && mime.indexOf('/') >= 0) {
			String subtype = mime.substring(mime.indexOf('/') + 1).toLowerCase(Locale.US);
			if (subtype.equals("mpeg") && mime.startsWith("audio")) {
				return "mp3";
			}
			return subtype.replaceFirst("^x-", "").replace("mpegurl", "m3u8");
		}
		return "";
	}

	/**
	 * @param guess when the item has no MIME type, derive one from its url's extension
	 * @return the item's MIME type, or the guessed one, or null
	 */
	public static String resolveMimeType(ZappoTVMediaItem item, boolean guess) {
		String mime = item.getMIMEType();
		if (mime != null || !guess) {
			return mime;
		}
		String ext = getExtension(item.getURI());
		if (ext == null) {
			return null;
		}
		if (ext.equals("mp4") || ext.equals("m4v") || ext.equals("mov")) {
			return "video/" + (ext.equals("mov") ? "quicktime" : "mp4");
		} else if (ext.equals("m3u8")) {
			return "application/vnd.apple.mpegurl";
		} else if (ext.equals("mp3")) {
			return "audio/mpeg";
		} else if (ext.equals("m4a") || ext.equals("aac")) {
			return "audio/mp4";
		} else if (ext.equals("jpg") || ext.equals("jpeg")) {
			return "image/jpeg";
		} else if (ext.equals("png") || ext.equals("gif")) {
			return "image/" + ext;
		} else if (ext.equals("avi") || ext.equals("mkv") || ext.equals("ts")) {
			return ext.equals("ts") ? "video/mp2t" : ext.equals("avi") ? "video/avi" : "video/x-matroska";
		}
		return null;
	}

	/** @return a stable key for the text, made of hex digits only, so it fits in a url path */
	public static String hash(String text) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			return String.format("%032x", new BigInteger(1, md5.digest(text.getBytes("UTF-8"))));
		} catch (Exception e) {
			return Integer.toHexString(text.hashCode());
		}
	}

	/** @return an item with no media, which makes the renderer stop */
	public static BRecv createStopItem() {
		BRecv item = new BRecv("");
		item.setType(ZappoTVMediaItem.MediaType.UNKNOWN);
		return item;
	}
}
