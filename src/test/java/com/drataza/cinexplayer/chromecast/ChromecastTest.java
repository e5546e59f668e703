/*
 * Drives two cast sessions under Robolectric. A Chromecast route is registered with the media
 * router, a player activity is opened, and its action-bar cast button is clicked. The first route
 * in the chooser dialog is picked, and then the test checks the recorded load request, the
 * on-screen cast controls and the disconnect. setUp writes a 60-second 320x240 .mp4, clears the
 * recorded load requests and nulls the static singletons of CastManager and MediaRouter by
 * reflection, so each test starts with neither object left over from the previous one.
 */
package com.drataza.cinexplayer.chromecast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drataza.cinexplayer.HostDevice;
import com.drataza.cinexplayer.LanBrowser;
import com.drataza.cinexplayer.NewUser;
import com.drataza.cinexplayer.activities.GoogleIMAVideoPlayerActivity;
import com.drataza.cinexplayer.activities.NativePlayerActivity;
import com.drataza.cinexplayer.activities.StreamVideoPlayerActivity;
import com.drataza.cinexplayer.core.R;
import com.drataza.cinexplayer.server.HTTPServer;
import com.drataza.lvmediaplayer.Mp4Files;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.RemoteMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Chromecast: a file player casts its .mp4 through CastManager, served by WebServerService on 8082. */
@RunWith(RobolectricTestRunner.class)
public class ChromecastTest {

	private Application app;
	/**
	 * The .mp4 written in setUp; the file-player test compares its exact bytes with what the local
	 * server returns at /fileserve.
	 */
	private File movie;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		File movies = HostDevice.withMoviesFolder(app);
		// Sixty seconds long, so the cast controls' total duration reads 0:01:00 and the elapsed
		// time seen two seconds after casting stays under ten minutes.
		movie = Mp4Files.write(new File(movies, "Holiday.mp4"), 60000, 320, 240, "mp4a");
		HostDevice.playable(movie, 60000, 320, 240);
		// Load requests are kept statically, so they must be cleared here, or the get(0) in a test
		// could return a request made by an earlier test.
		RemoteMediaPlayer.clearLoadRequests();
		// Each test is a new process: the cast manager and media router of an earlier test's app are gone.
		for (java.lang.reflect.Field self : new java.lang.reflect.Field[] {CastManager.class.getDeclaredField("mSelf"),
				MediaRouter.class.getDeclaredField("sInstance")}) {
			// Both fields are private statics, so access has to be opened before set(null, null)
			// can clear them.
			self.setAccessible(true);
			self.set(null, null);
		}
	}

	@After
	public void tearDown() {
		// Both ids are removed whichever test ran, since each test adds only one of them and
		// removing both covers either case.
		MediaRouter.removeRoute("tv-1");
		MediaRouter.removeRoute("tv-2");
		HostDevice.shutDown();
	}

	/** A Chromecast on the network, as the media router finds it. */
	private static void tvOnTheNetwork(String id, String name) {
		// The CastDevice travels in the route's extras bundle, and the route's category is the
		// cast category for CastManager's application id, which is what lets the player's cast
		// chooser offer this route.
		Bundle extras = new Bundle();
		new CastDevice(id, name).putInBundle(extras);
		MediaRouter.addRoute(id, name, CastMediaControlIntent.categoryForCast(CastManager.APPLICATION_ID), extras);
	}

	/** The cast button that the player put into its action bar. */
	private static MediaRouteButton castButton(View view) {
		// Depth-first search of the view tree that returns the first MediaRouteButton or null. The
		// loop condition also ends at once on leaf views that are not ViewGroups, so no cast is
		// attempted on them.
		if (view instanceof MediaRouteButton) {
			return (MediaRouteButton) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			MediaRouteButton found = castButton(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void theTvPlaysTheFileFromThePhonesPositionAndGivesItBack() throws Exception {
		tvOnTheNetwork("tv-1", "Living room TV");
		// Opens the library and plays its first entry, the Holiday.mp4 written in setUp.
		final NativePlayerActivity player = NewUser.plays(NewUser.opensTheLibrary(app, 1), 0);
		SeekBar volume = (SeekBar) player.findViewById(R.id.volume);
		// Remembered so the test can later check that a volume key changes the TV's volume and
		// leaves the phone's slider where it was.
		int localVolume = volume.getProgress();

		MediaRouteButton cast = castButton(player.getWindow().getDecorView());
		assertNotNull("the action bar offers casting", cast);
		cast.performClick();
		// Item 0 of the chooser is tv-1, the only route registered in this test.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		// Loading happens off the click, so runUntil runs the host for up to 5000 ms until the
		// first load request is recorded.
		assertTrue(HostDevice.runUntil(() -> !RemoteMediaPlayer.getLoadRequests().isEmpty(), 5000));

		RemoteMediaPlayer.LoadRequest load = RemoteMediaPlayer.getLoadRequests().get(0);
		// The TV is sent a URL on the phone's own HTTP server, ending in its port and /fileserve;
		// the next assertions check the title and then download that path to compare it byte for
		// byte with the movie.
		assertTrue(load.mediaInfo.getContentId().endsWith(":" + HTTPServer.SERVER_PORT + "/fileserve"));
		assertEquals("Holiday.mp4", load.mediaInfo.getMetadata().getString(MediaMetadata.KEY_TITLE));
		// At least 1000 ms: casting resumes from where local playback had got to rather than from
		// zero.
		assertTrue("from where the phone was", load.playPosition >= 1000);
		assertArrayEquals(Files.readAllBytes(movie.toPath()), LanBrowser.get(HTTPServer.SERVER_PORT, "/fileserve").body);

		// Two seconds of main-looper time let the cast controls appear and the TV's reported
		// position move past zero.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.VISIBLE, player.findViewById(R.id.player_cast_controls).getVisibility());
		assertNotNull(((ImageView) player.findViewById(R.id.image_view_cast_icon)).getDrawable());
		assertEquals(View.VISIBLE, player.findViewById(R.id.imageview_chrome_cast_play_pause).getVisibility());
		assertEquals("Playing at Living room TV", ((TextView) player.findViewById(R.id.textview_cast_video_title)).getText().toString());
		assertEquals("0:01:00", ((TextView) player.findViewById(R.id.text_view_total_duration)).getText().toString());
		String elapsed = ((TextView) player.findViewById(R.id.text_view_time_elapsed)).getText().toString();
		// Elapsed must match 0:0m:ss and not be zero: for example, 0:03:07 passes, while 0:00:00
		// and 0:10:00 both fail.
		assertTrue("the TV's position " + elapsed, elapsed.matches("0:0\\d:\\d\\d") && !elapsed.equals("0:00:00"));

		// Volume-up is sent as a key down and up pair. While casting, it is expected to set the
		// TV's volume to 0.6 and leave the local slider unchanged.
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(0.6, Cast.getDeviceVolume("tv-1"), 1e-9);
		assertEquals(localVolume, volume.getProgress());

		// Clicking the cast button while connected opens a dialog whose positive button ends the
		// cast session.
		cast.performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The condition is never true, so this just runs the host for the full 500 ms and lets the
		// disconnect finish.
		HostDevice.runUntil(() -> false, 500);
		assertEquals(View.GONE, player.findViewById(R.id.player_cast_controls).getVisibility());
		// After the disconnect the cast controls are hidden again and the local video surface is
		// back on screen.
		assertEquals(View.VISIBLE, player.findViewById(R.id.native_video_surface).getVisibility());
	}

	@Test
	public void theTvStreamPlayerCastsItsChannel() throws Exception {
		tvOnTheNetwork("tv-2", "Kitchen TV");
		// The stream URL, title and id in these extras are expected to reappear in the cast load
		// request.
		Intent channel = new Intent(app, GoogleIMAVideoPlayerActivity.class)
				.putExtra(GoogleIMAVideoPlayerActivity.EXTRA_CHANNEL_STREAM_URL, "http://127.0.0.1:8094/live/42.m3u8")
				.putExtra(GoogleIMAVideoPlayerActivity.EXTRA_CHANNEL_TITLE, "News 24")
				.putExtra(GoogleIMAVideoPlayerActivity.EXTRA_CHANNEL_ID, "42");
		final GoogleIMAVideoPlayerActivity ad = Robolectric.buildActivity(GoogleIMAVideoPlayerActivity.class, channel).setup().get();
		// With no ad to show, the ad activity starts the stream player on its own; runUntil waits
		// up to 5000 ms for that start.
		assertTrue("no ad, the stream opens", HostDevice.runUntil(() -> shadowOf(ad).peekNextStartedActivity() != null, 5000));
		StreamVideoPlayerActivity stream = HostDevice.startNext(ad);

		MediaRouteButton cast = castButton(stream.getWindow().getDecorView());
		cast.performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		assertTrue(HostDevice.runUntil(() -> !RemoteMediaPlayer.getLoadRequests().isEmpty(), 5000));

		RemoteMediaPlayer.LoadRequest load = RemoteMediaPlayer.getLoadRequests().get(0);
		// Unlike the file player, a stream is cast by its own URL, not through the phone's file
		// server.
		assertEquals("http://127.0.0.1:8094/live/42.m3u8", load.mediaInfo.getContentId());
		assertEquals("News 24", load.mediaInfo.getMetadata().getString(MediaMetadata.KEY_TITLE));
		// The subtitle joins LIVE with the channel id taken from the intent extra.
		assertEquals("LIVE channel_id=42", load.mediaInfo.getMetadata().getString(MediaMetadata.KEY_SUBTITLE));
		assertEquals(View.VISIBLE, stream.findViewById(R.id.player_cast_controls).getVisibility());

		cast.performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		HostDevice.runUntil(() -> false, 500);
		assertEquals(View.GONE, stream.findViewById(R.id.player_cast_controls).getVisibility());
		// Disconnecting brings back the stream's own video view.
		assertEquals(View.VISIBLE, stream.findViewById(R.id.video_view).getVisibility());
	}
}
