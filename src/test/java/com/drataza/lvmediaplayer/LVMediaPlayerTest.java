/*
 * Runs LVMediaPlayer under Robolectric with multithread decoding forced on. Listeners record each
 * callback as a string in events, so tests can assert on what arrived and in what order. Callbacks
 * are only delivered as the main looper is idled, so awaitEvent alternates short sleeps with
 * looper idles. Each test calls setDataSource, prepareAsync and waits for prepared before start,
 * pause, seek or reset; tearDown releases the player.
 */
package com.drataza.lvmediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import com.drataza.LVSurfaceView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** LVMediaPlayer on the engine stand-in, set up as the Cinex player sets it up. */
@RunWith(RobolectricTestRunner.class)
public class LVMediaPlayerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Filled by the listeners below, in arrival order, and cleared by tests that prepare a second
	 * file.
	 */
	private final List<String> events = new ArrayList<String>();
	private LVMediaPlayer player;

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		player = new LVMediaPlayer(context.getApplicationContext());
		player.forceMultithreadDecoding(true);
		player.setOnPreparedListener(new LVMediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				events.add("prepared");
			}
		});
		player.setOnVideoSizeChangedListener(new LVMediaPlayer.OnVideoSizeChangedListener() {
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				events.add("size " + width + "x" + height);
			}
		});
		player.setOnCompletionListener(new LVMediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				events.add("completion");
			}
		});
		player.setOnErrorListener(new LVMediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				events.add("error " + what);
				// Returns true, reporting the error as handled by this listener.
				return true;
			}
		});
	}

	@After
	public void tearDown() {
		player.release();
	}

	/** Runs the main looper until the event arrives, for at most five seconds. */
	private void awaitEvent(String event) throws InterruptedException {
		// 500 rounds of 10 ms give the five-second limit. The assertion after the loop prints
		// every event seen so far if the one awaited never came.
		for (int i = 0; i < 500 && !events.contains(event); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("no " + event + " in " + events, events.contains(event));
	}

	@Test
	public void playsAFileToItsEnd() throws Exception {
		File movie = Mp4Files.write(folder.newFile("movie.mp4"), 600, 320, 240, "mp4a");
		player.setDataSource(movie.getPath());
		player.prepareAsync();
		awaitEvent("prepared");
		// The size callback comes before prepared, so it is the first recorded event.
		assertEquals("size 320x240", events.get(0));
		assertEquals(600, player.getDuration());

		player.start();
		assertTrue(player.isPlaying());
		Thread.sleep(200);
		int position = player.getCurrentPosition();
		// After 200 ms of playback the position must be at least 150 ms, which leaves slack for
		// start-up, and still short of the 600 ms end.
		assertTrue("position " + position, position >= 150 && position < 600);

		awaitEvent("completion");
		assertFalse(player.isPlaying());
		// At completion the player is stopped at the full 600 ms duration.
		assertEquals(600, player.getCurrentPosition());
	}

	@Test
	public void pauseHoldsThePositionAndSeekMovesIt() throws Exception {
		player.setDataSource(Mp4Files.write(folder.newFile("movie.mp4"), 60000, 320, 240, "mp4a").getPath());
		player.prepareAsync();
		awaitEvent("prepared");
		player.start();
		Thread.sleep(100);
		player.pause();
		int paused = player.getCurrentPosition();
		Thread.sleep(100);
		// While paused the position must not advance, even after 100 ms.
		assertEquals(paused, player.getCurrentPosition());

		player.seekTo(30000);
		// A seek while paused shows in getCurrentPosition at once.
		assertEquals(30000, player.getCurrentPosition());
	}

	@Test
	public void aPlayerMadeForAUriSetsTheMusicVolumeAsAFractionOfItsMaximum() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File file = Mp4Files.write(folder.newFile("v.mp4"), 60000, 320, 240, "mp4a");
		LVMediaPlayer made = LVMediaPlayer.create(context, Uri.fromFile(file), (LVSurfaceView) null);
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		made.setVolume(0.5f, 0.5f);
		made.release();
		// setVolume(0.5f) sets the system music stream to half its maximum with integer division,
		// so a maximum of 15 would give 7.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void aFileThatCannotBeOpenedReachesTheErrorListener() throws Exception {
		player.setDataSource(new File(folder.getRoot(), "missing.mp4").getPath());
		player.prepareAsync();
		// A missing file produces an error with MEDIA_ERROR_UNKNOWN and no prepared event.
		awaitEvent("error " + MediaPlayer.MEDIA_ERROR_UNKNOWN);
		assertFalse(events.contains("prepared"));
	}

	@Test
	public void resetAfterPlayingLetsTheSamePlayerPlayAgain() throws Exception {
		player.setDataSource(Mp4Files.write(folder.newFile("a.mp4"), 60000, 320, 240, "mp4a").getPath());
		player.prepareAsync();
		awaitEvent("prepared");
		player.start();
		player.reset();
		assertFalse(player.isPlaying());

		// Cleared so that awaitEvent waits for the second file's prepared event instead of finding
		// the first one.
		events.clear();
		player.setDataSource(Mp4Files.write(folder.newFile("b.mp4"), 2000, 640, 480, "mp4a").getPath());
		player.prepareAsync();
		awaitEvent("prepared");
		// After reset the same player reports the new 2000 ms file's duration.
		assertEquals(2000, player.getDuration());
	}
}
