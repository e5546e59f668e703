/*
 * Tests playback from the library in each player class: what the overlay shows and how a file the
 * platform cannot decode falls back to the Cinex player. Each test writes a video into the
 * temporary folder, mounts it as storage, opens the library and taps the file through `Viewer`. It
 * then waits for playback and reads the player's views and wrapper.
 * `libraryWithAnMp4ThePlatformCannotPlay` and `openThroughTheNativePlayer` are used together: the
 * first makes the native player fail on the file, the second follows the result 200 back into the
 * Cinex player. `VideoViewBuild` is a Resources shadow that turns on the video-view build for one
 * test.
 */
package com.drataza.cinexplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Intent;
import android.content.res.Resources;
import android.widget.TextView;

import com.drataza.cinexplayer.HostDevice;
import com.drataza.cinexplayer.core.R;
import com.drataza.lvmediaplayer.Mp4Files;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** A file from the library plays in the player chosen for it, with its overlay. */
public class PlayerTest extends Phone {

	/**
	 * Reads the text of a TextView in the player, found by id.
	 */
	private static String text(PlayerActivityBase player, int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}

	/** The clock text shows a time between the two given ones, which are less than a minute apart. */
	private static void shows(SimpleDateFormat clock, long from, long to, String text) {
		// Two times less than a minute apart can cross at most one minute boundary, so the shown
		// "HH:mm" text has to equal the formatting of one of them.
		assertTrue(text, text.equals(clock.format(new Date(from))) || text.equals(clock.format(new Date(to))));
	}

	@Test
	public void anMp4PlaysAtOnceInTheNativePlayerWithTitleTimesClocksAndBattery() throws Exception {
		// The length is two hours (7200000 ms), so the time left starts at 1:59:59 and shows
		// hours.
		Mp4Files.write(folder.newFile("Holiday.mp4"), 2 * 3600 * 1000, 320, 240, "mp4a");
		HostDevice.mountExternalStorage(folder.getRoot());
		// The battery level arrives as a sticky broadcast before the player opens, so the player
		// can read it as soon as it registers.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 42));
		BrowserActivity library = Viewer.library(app, 1);
		long opened = System.currentTimeMillis();
		final NativePlayerActivity player = Viewer.open(library, "Holiday.mp4");

		// The position has to pass 1000 ms so the elapsed-time text has left 0:00:00.
		assertTrue("autoplay", HostDevice.runUntil(() -> player.mMediaPlayerWrapper.isPlaying()
				&& player.mMediaPlayerWrapper.getCurrentPosition() > 1000, 5000));
		// The condition is never true; this just lets 600 more milliseconds of playback and
		// overlay updates run.
		HostDevice.runUntil(() -> false, 600);
		int position = player.mMediaPlayerWrapper.getCurrentPosition();
		assertEquals("Holiday.mp4", text(player, R.id.media_title));
		// This works only while the position is under 10 s: at 1700 ms, 1700 / 1000 = 1 gives
		// "0:00:01".
		assertEquals("0:00:0" + position / 1000, text(player, R.id.media_elapsed));
		// At 1700 ms, 7200000 − 1700 = 7198300 ms left, which is 1:59:58, and "5" + (9 − 1) gives
		// "-1:59:58"; the first eight characters are compared.
		assertEquals("-1:59:5" + (9 - position / 1000), text(player, R.id.media_time_left).substring(0, 8));
		// The player's clock is read at its start (wall time), its end time adds the time left at
		// its last update (the playback clock).
		long now = System.currentTimeMillis();
		SimpleDateFormat clock = new SimpleDateFormat("HH:mm");
		shows(clock, opened, now, text(player, R.id.time_start));
		// The end time is the opening time plus the time left at the last update: at least `opened
		// + 7200000 − position` and at most `now + 7200000`.
		shows(clock, opened + 7200000 - position, now + 7200000, text(player, R.id.time_end));
		assertEquals("42%", text(player, R.id.battery));
	}

	@Test
	public void anAviPlaysInTheCinexPlayerOnTheEngine() throws Exception {
		Mp4Files.writeAvi(folder.newFile("Concert.avi"), 60000, 640, 480);
		HostDevice.mountExternalStorage(folder.getRoot());
		final CinexPlayerActivity player = Viewer.open(Viewer.library(app, 1), "Concert.avi");

		// The wrapper is checked for null because the Cinex player creates it only when the engine
		// is ready.
		assertTrue("autoplay", HostDevice.runUntil(() -> player.mMediaPlayerWrapper != null && player.mMediaPlayerWrapper.isPlaying(), 5000));
		assertEquals("Concert.avi", text(player, R.id.media_title));
		assertEquals(60000, player.mMediaPlayerWrapper.getDuration());
		// The elapsed-time text must reach one second, so the overlay keeps updating during Cinex
		// playback.
		assertTrue(HostDevice.runUntil(() -> text(player, R.id.media_elapsed).equals("0:00:01"), 5000));
	}

	@Test
	@Config(shadows = VideoViewBuild.class)
	public void inAVideoViewBuildAnMp4PlaysInTheVideoView() throws Exception {
		Mp4Files.write(folder.newFile("Holiday.mp4"), 90000, 320, 240, "mp4a");
		HostDevice.mountExternalStorage(folder.getRoot());
		final VideoViewPlayerActivity player = Viewer.open(Viewer.library(app, 1), "Holiday.mp4");

		// No wait here: in the video-view build, playback must already be running when
		// `Viewer.open` returns.
		assertTrue("autoplay", player.mMediaPlayerWrapper.isPlaying());
		assertEquals("Holiday.mp4", text(player, R.id.media_title));
		assertEquals(90000, player.mProgressSeek.getMax());
	}

	/** The library, holding an MP4 that the platform's player cannot decode. */
	private BrowserActivity libraryWithAnMp4ThePlatformCannotPlay() throws Exception {
		File movie = Mp4Files.write(folder.newFile("Holiday.mp4"), 90000, 320, 240, "mp4a");
		File storage = HostDevice.mountExternalStorage(folder.getRoot());
		// Registers an IOException for this exact storage path with the platform's player shadow,
		// so the native player fails only on this file.
		ShadowMediaPlayer.addException(DataSource.toDataSource(new File(storage, movie.getName()).getPath()), new IOException("no decoder"));
		return Viewer.library(app, 1);
	}

	/** Taps the MP4: the native player hands it back with result 200, and the Cinex player opens. */
	private static CinexPlayerActivity openThroughTheNativePlayer(BrowserActivity library) throws Exception {
		NativePlayerActivity failed = Viewer.open(library, "Holiday.mp4");
		// The native player finishes and returns result code 200, the code the library answers by
		// starting the Cinex player.
		assertTrue(failed.isFinishing());
		assertEquals(200, shadowOf(failed).getResultCode());
		HostDevice.back(failed, library);
		return Viewer.player(library);
	}

	@Test
	public void aFileThePlatformCannotPlayIsHandedToTheCinexPlayer() throws Exception {
		final CinexPlayerActivity player = openThroughTheNativePlayer(libraryWithAnMp4ThePlatformCannotPlay());
		assertTrue(HostDevice.runUntil(() -> player.mMediaPlayerWrapper.isPlaying(), 5000));
		assertEquals(90000, player.mMediaPlayerWrapper.getDuration());
	}

	@Test
	public void aFileThatFallsBackToTheCinexPlayerStillResumes() throws Exception {
		BrowserActivity library = libraryWithAnMp4ThePlatformCannotPlay();
		final CinexPlayerActivity first = openThroughTheNativePlayer(library);
		// Playback must pass 2 s before leaving, so there is a place worth resuming; the wait
		// allows up to 10 s.
		assertTrue(HostDevice.runUntil(() -> first.mMediaPlayerWrapper.getCurrentPosition() > 2000, 10000));
		first.findViewById(R.id.done_btn).performClick();
		HostDevice.back(first, library);
		// The resume point is read from the first player's media file after it is closed with the
		// done button.
		int place = first.getMediaFile().getResumePoint();
		assertTrue("the place is kept: " + place, place > 2000);

		// The second open fails in the native player again, because the exception stays
		// registered, and again reaches the Cinex player.
		final CinexPlayerActivity again = openThroughTheNativePlayer(library);
		assertTrue(HostDevice.runUntil(() -> again.mMediaPlayerWrapper.isPlaying(), 5000));
		// The new player must start at or after the saved place, not from the beginning.
		assertTrue("resumed at " + again.mMediaPlayerWrapper.getCurrentPosition(), again.mMediaPlayerWrapper.getCurrentPosition() >= place);
	}

	/** A build with use_video_view on (res/values/bools.xml). */
	@Implements(Resources.class)
	public static class VideoViewBuild extends ShadowResources {
		/**
		 * The Resources instance this shadow replaces, used to reach the real implementation.
		 */
		@RealObject
		private Resources resources;

		@Implementation
		protected boolean getBoolean(int id) {
			// Only `use_video_view` is forced on; every other id goes to the real `getBoolean`, so
			// other flags keep their values.
			return id == R.bool.use_video_view || reflector(Build.class, resources).getBoolean(id);
		}

		@ForType(Resources.class)
		interface Build {
			@Direct
			boolean getBoolean(int id);
		}
	}
}
