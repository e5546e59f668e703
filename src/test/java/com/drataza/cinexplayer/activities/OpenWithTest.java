/*
 * Tests that a video opened from outside the library reaches a player and starts playing. The
 * sources are a file URI, a content URI served by a local provider, and an HTTP URI served by a
 * local server. setUp writes one 90000 ms MP4 into the temporary folder and mounts that folder as
 * external storage, so `movie` names the file on the phone's storage. Each test goes through
 * `open`, which hands a VIEW intent to the app. It then waits up to five seconds for playback and
 * checks the length or title the player reports.
 */
package com.drataza.cinexplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.drataza.cinexplayer.HostDevice;
import com.drataza.lvmediaplayer.Mp4Files;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Another app opens a video with the player: a VIEW intent on the splash screen. */
public class OpenWithTest extends Phone {

	/**
	 * The MP4 as seen on the mounted storage; every URI the tests build points at this file.
	 */
	private File movie;

	@Before
	public void setUp() throws Exception {
		Mp4Files.write(folder.newFile("Holiday.mp4"), 90000, 320, 240, "mp4a");
		// The file was written to the temporary folder, so the storage path only matches it when
		// the mount returns that same folder.
		movie = new File(HostDevice.mountExternalStorage(folder.getRoot()), "Holiday.mp4");
	}

	private PlayerActivityBase open(String uri) throws Exception {
		// The intent carries only the action and the URI, with no component or type, just as
		// another app would send it.
		return Viewer.player(Viewer.launch(app, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))));
	}

	@Test
	public void aFileUriPlaysAfterTheSplash() throws Exception {
		final PlayerActivityBase player = open("file://" + movie.getPath());
		assertTrue(HostDevice.runUntil(() -> player.mMediaPlayerWrapper.isPlaying(), 5000));
		// 90000 is the length written in setUp, so the seek bar's maximum is the video's duration
		// in milliseconds.
		assertEquals(90000, player.mProgressSeek.getMax());
	}

	/** Opens a content URI of the given provider, which the phone resolves to the movie. */
	private PlayerActivityBase openContent(String authority, String uri) throws Exception {
		// The same provider class is registered under whatever authority the test names, so both
		// content tests share one implementation.
		Robolectric.setupContentProvider(MediaStore.class, authority);
		HostDevice.knowVideo(uri, movie);
		final PlayerActivityBase player = open(uri);
		assertTrue(HostDevice.runUntil(() -> player.mMediaPlayerWrapper.isPlaying(), 5000));
		return player;
	}

	@Test
	public void aMediaStoreUriPlaysItsFile() throws Exception {
		// The id 7 at the end of the URI matches the `_id` the provider's cursor returns.
		PlayerActivityBase player = openContent("media", "content://media/external/video/media/7");
		// The title comes from the file name rather than from the URI's last segment, which is
		// "7".
		assertEquals("Holiday.mp4", player.mMediaTitleTxt.getText().toString());
	}

	@Test
	public void anHttpUriStreamsInTheCinexPlayer() throws Exception {
		// Port 0 makes the system pick a free port, which `getAddress().getPort()` reads back when
		// the URI is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The "/" context answers every path with the whole movie and status 200, so the
		// "/films/..." path in the URI only has to look like a file name.
		server.createContext("/", exchange -> {
			byte[] body = Files.readAllBytes(movie.toPath());
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			final PlayerActivityBase player = open("http://127.0.0.1:" + server.getAddress().getPort() + "/films/Holiday.mp4");
			// An HTTP source has to land in the Cinex player and not in any other player class.
			assertTrue(player instanceof CinexPlayerActivity);
			assertTrue(HostDevice.runUntil(() -> player.mMediaPlayerWrapper.isPlaying(), 5000));
			assertEquals(90000, player.mMediaPlayerWrapper.getDuration());
		} finally {
			// Stopping with no delay frees the port even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void aUriOfAnotherAppsProviderPlaysToo() throws Exception {
		// An authority that belongs to no media store still resolves through the registered
		// provider.
		PlayerActivityBase player = openContent("com.example.files", "content://com.example.files/shared/Holiday.mp4");
		assertEquals(90000, player.mProgressSeek.getMax());
	}

	/** The device's provider of the storage's videos: each URI names the one video on storage. */
	public static class MediaStore extends ContentProvider {
		/**
		 * The storage directory is read on each call rather than cached, so the provider follows
		 * whatever storage the test has mounted.
		 */
		private File file() {
			return new File(android.os.Environment.getExternalStorageDirectory(), "Holiday.mp4");
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every query returns this one row whatever the URI, projection or selection; `_data`
			// holds the real path and `_display_name` the file name.
			MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "_data", "_display_name"});
			cursor.addRow(new Object[] {7, file().getPath(), file().getName()});
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// The file is opened read-only in every mode requested, since the player only reads
			// it.
			return ParcelFileDescriptor.open(file(), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "video/mp4";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
