/*
 * Replacement for com.dropbox.client2.DropboxAPI of the Dropbox Android SDK v1, whose server
 * (API v1) was switched off. The Dropbox "app folder" is kept in a local directory: the one named
 * by the Java system property "dropbox.root", else <external storage>/DropboxStandIn. Dropbox paths
 * ("/", "/movie.mp4", "movie.mp4") are taken relative to that directory. It lists a folder with a
 * hash of the listing, copies a file to a stream with progress callbacks, gives a file:// link to
 * a file, moves and deletes. Every call needs a linked session.
 */
package com.dropbox.client2;

import android.os.Environment;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DropboxAPI<SESS_T extends Session> {

	private static final String ROOT_PROPERTY = "dropbox.root";
	private static final String DEFAULT_ROOT_NAME = "DropboxStandIn";
	/** Media links of the Dropbox API v1 expired after four hours. */
	private static final long LINK_LIFETIME_MS = 4 * 60 * 60 * 1000L;
	/** Shortest time between two progress callbacks of one download. */
	private static final long PROGRESS_INTERVAL_MS = 500;

	private final SESS_T session;

	public DropboxAPI(SESS_T session) {
		this.session = session;
	}

	public SESS_T getSession() {
		return session;
	}

	/**
	 * The metadata of a file or folder; a folder comes with its contents when list is true. When
	 * hash equals the hash of the folder's current listing, nothing changed and a
	 * DropboxServerException (304) is thrown, as the Dropbox API did.
	 */
	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
		checkLinked();
		String dropboxPath = normalize(path);
		File file = toFile(dropboxPath);
		if (dropboxPath.equals("/") && !file.exists())
			file.mkdirs();
		if (!file.exists())
			throw new DropboxServerException("404 Not Found: " + dropboxPath);

		Entry entry = toEntry(file, dropboxPath);
		if (entry.isDir) {
			File[] children = file.listFiles();
			if (children == null)
				throw new DropboxException("Cannot list " + file);
			Arrays.sort(children);
			entry.hash = listingHash(children);
			if (hash != null && hash.equals(entry.hash))
				throw new DropboxServerException("304 Not Modified: " + dropboxPath);
			if (list) {
				if (children.length > fileLimit)
					throw new DropboxServerException("406 Too many entries: " + children.length + " in " + dropboxPath);
				entry.contents = new ArrayList<Entry>();
				for (File child : children)
					entry.contents.add(toEntry(child, child(dropboxPath, child.getName())));
			}
		}
		return entry;
	}

	/** Copies the file to os, reporting the progress to listener (which may be null). */
	public DropboxFileInfo getFile(String path, String rev, OutputStream os, ProgressListener listener) throws DropboxException {
		checkLinked();
		String dropboxPath = normalize(path);
		File file = toFile(dropboxPath);
		if (!file.isFile())
			throw new DropboxServerException("404 Not Found: " + dropboxPath);

		long total = file.length();
		long copied = 0;
		long lastReport = 0;
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			byte[] buffer = new byte[64 * 1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				os.write(buffer, 0, read);
				copied += read;
				long now = System.currentTimeMillis();
				if (listener != null && now - lastReport >= PROGRESS_INTERVAL_MS) {
					lastReport = now;
					listener.onProgress(copied, total);
				}
			}
			os.flush();
		} catch (IOException e) {
			throw new DropboxException("Copying " + dropboxPath + " failed", e);
		} finally {
			closeQuietly(in);
		}
		if (listener != null)
			listener.onProgress(copied, total);
		return new DropboxFileInfo(toEntry(file, dropboxPath));
	}

	/** A file:// link to the local file, with the expiry date that Dropbox links had. */
	public DropboxLink media(String path, boolean ssl) throws DropboxException {
		checkLinked();
		String dropboxPath = normalize(path);
		File file = toFile(dropboxPath);
		if (!file.isFile())
			throw new DropboxServerException("404 Not Found: " + dropboxPath);
		String url = "file://" + file.getAbsoluteFile().toURI().getRawPath();
		return new DropboxLink(url, new Date(System.currentTimeMillis() + LINK_LIFETIME_MS));
	}

	public Entry move(String fromPath, String toPath) throws DropboxException {
		checkLinked();
		String from = normalize(fromPath);
		String to = normalize(toPath);
		if (from.equals("/") || to.equals("/"))
			throw new DropboxServerException("403 Forbidden: cannot move the app folder");
		File source = toFile(from);
		File target = toFile(to);
		if (!source.exists())
			throw new DropboxServerException("404 Not Found: " + from);
		if (target.exists())
			throw new DropboxServerException("403 Forbidden: " + to + " already exists");
		File parent = target.getParentFile();
		if (parent != null && !parent.exists())
			parent.mkdirs();
		if (!source.renameTo(target))
			throw new DropboxException("Moving " + from + " to " + to + " failed");
		return toEntry(target, to);
	}

	public void delete(String path) throws DropboxException {
		checkLinked();
		String dropboxPath = normalize(path);
		if (dropboxPath.equals("/"))
			throw new DropboxServerException("403 Forbidden: cannot delete the app folder");
		File file = toFile(dropboxPath);
		if (!file.exists())
			throw new DropboxServerException("404 Not Found: " + dropboxPath);
		if (!deleteRecursively(file))
			throw new DropboxException("Deleting " + dropboxPath + " failed");
	}

	private void checkLinked() throws DropboxException {
		if (session == null || !session.isLinked())
			throw new DropboxException("The Dropbox session is not linked");
	}

	/** The local directory that stands for the app folder. */
	private static File root() {
		String configured = System.getProperty(ROOT_PROPERTY);
		if (configured != null && configured.length() > 0)
			return new File(configured);
		return new File(Environment.getExternalStorageDirectory(), DEFAULT_ROOT_NAME);
	}

	/** "/a/b" form of a Dropbox path; "/" is the app folder. */
	private static String normalize(String path) throws DropboxException {
		if (path == null)
			throw new DropboxServerException("400 Bad Request: no path");
		StringBuilder sb = new StringBuilder();
		for (String segment : path.replace('\\', '/').split("/")) {
			if (segment.length() == 0 || segment.equals("."))
				continue;
			if (segment.equals(".."))
				throw new DropboxServerException("400 Bad Request: " + path);
			sb.append('/').append(segment);
		}
		return sb.length() == 0 ? "/" : sb.toString();
	}

	private static File toFile(String dropboxPath) {
		return dropboxPath.equals("/") ? root() : new File(root(), dropboxPath.substring(1));
	}

	private static String child(String folderPath, String name) {
		return folderPath.equals("/") ? "/" + name : folderPath + "/" + name;
	}

	private static Entry toEntry(File file, String dropboxPath) {
		Entry entry = new Entry();
		entry.path = dropboxPath;
		entry.isDir = file.isDirectory();
		entry.bytes = entry.isDir ? 0 : file.length();
		entry.size = readableSize(entry.bytes);
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		entry.modified = format.format(new Date(file.lastModified()));
		return entry;
	}

	private static String readableSize(long bytes) {
		if (bytes < 1024)
			return bytes + " bytes";
		String[] units = {"KB", "MB", "GB", "TB"};
		double value = bytes;
		int unit = -1;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format(Locale.US, "%.1f %s", value, units[unit]);
	}

	/** Changes whenever a child is added, removed, renamed, resized or rewritten. */
	private static String listingHash(File[] children) throws DropboxException {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			for (File child : children) {
				String line = child.getName() + "|" + child.isDirectory() + "|" + child.length() + "|"
						+ child.lastModified() + "\n";
				md5.update(line.getBytes("UTF-8"));
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : md5.digest())
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new DropboxException("No MD5", e);
		} catch (IOException e) {
			throw new DropboxException("No UTF-8", e);
		}
	}

	private static boolean deleteRecursively(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				deleteRecursively(child);
		return file.delete();
	}

	private static void closeQuietly(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException ignored) {
			}
		}
	}

	/** Metadata of a file or folder in the app folder. */
	public static class Entry {
		/** Size in bytes (0 for a folder). */
		public long bytes;
		/** Size for people, such as "2.3 MB". */
		public String size;
		/** Last change, such as "Sat, 21 Aug 2010 22:31:20 +0000". */
		public String modified;
		/** Dropbox path, such as "/movie.mp4". */
		public String path;
		public boolean isDir;
		/** Hash of a folder's listing (folders only). */
		public String hash;
		/** A folder's children, when they were asked for. */
		public List<Entry> contents;

		private Entry() {
		}

		public String fileName() {
			return path.substring(path.lastIndexOf('/') + 1);
		}
	}

	/** What getFile copied. */
	public static class DropboxFileInfo {
		private final Entry metadata;

		private DropboxFileInfo(Entry metadata) {
			this.metadata = metadata;
		}

		public Entry getMetadata() {
			return metadata;
		}
	}

	/** A link to a file, valid until expires. */
	public static class DropboxLink {
		public final String url;
		public final Date expires;

		private DropboxLink(String url, Date expires) {
			this.url = url;
			this.expires = expires;
		}
	}
}
