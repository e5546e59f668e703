/*
 * Checks that the audio effect levels chosen in Settings reach the player's equalizer, and that
 * the SuperSharp controls reach the video engine. The first test registers equalizer, virtualizer
 * and bass-boost descriptors with Robolectric's audio-effect shadow, drags the treble and bass
 * bars to opposite ends, then reads the band levels from the player. The second test reads the
 * values the engine received through EngineStandIn.told(), where index 1 holds the mode and index
 * 2 the strength. Both tests use the app and folder fields inherited from Phone.
 */
package com.drataza.cinexplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.audiofx.AudioEffect;
import android.view.View;
import android.widget.SeekBar;

import com.drataza.cinexplayer.HostDevice;
import com.drataza.cinexplayer.core.R;
import com.drataza.lvmediaplayer.EngineStandIn;
import com.drataza.lvmediaplayer.Mp4Files;

import java.util.UUID;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioEffect;

/** Sound effects with the levels set in Settings, and the picture effects of the engine. */
public class EffectsTest extends Phone {

	@Test
	public void theSoundEffectsUseTheLevelsFromSettingsAndTheButtonSwitchesThem() throws Exception {
		for (UUID type : new UUID[] {AudioEffect.EFFECT_TYPE_EQUALIZER, AudioEffect.EFFECT_TYPE_VIRTUALIZER, AudioEffect.EFFECT_TYPE_BASS_BOOST}) {
			// Each effect type gets a random implementation UUID, and the remaining descriptor
			// fields are left empty.
			ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(type.toString(), UUID.randomUUID().toString(), "", "", ""));
		}
		Mp4Files.write(folder.newFile("Holiday.mp4"), 90000, 320, 240, "mp4a");
		HostDevice.mountExternalStorage(folder.getRoot());
		BrowserActivity library = Viewer.library(app, 1);
		// Menu item 1 opens Settings.
		shadowOf(library).clickMenuItem(1);
		SettingsActivity settings = HostDevice.startNext(library);
		settings.findViewById(R.id.audio_fx_pref).performClick();
		SeekBar treble = (SeekBar) settings.findViewById(R.id.treble);
		// Drags from the middle of the bar to its right end. The player then reads band 4 at 1500
		// millibels, that is +15 dB.
		Viewer.touch(treble, treble.getHeight() / 2f, true, Viewer.at(treble, 0.5), Viewer.at(treble, 1.0));
		SeekBar bass = (SeekBar) settings.findViewById(R.id.bass);
		// Drags from the middle to the left end, which the player reads as -1500 millibels on band
		// 0.
		Viewer.touch(bass, bass.getHeight() / 2f, true, Viewer.at(bass, 0.5), Viewer.at(bass, 0.0));
		settings.onBackPressed();
		HostDevice.back(settings, library);

		NativePlayerActivity player = Viewer.open(library, "Holiday.mp4");
		// The effects exist only once the player has set them up, so the test waits for mEQEffect.
		assertTrue(HostDevice.runUntil(() -> player.mEQEffect != null, 5000));
		assertEquals("treble +15 dB", 1500, player.mEQEffect.getBandLevel((short) 4));
		assertEquals("bass -15 dB", -1500, player.mEQEffect.getBandLevel((short) 0));
		assertTrue(player.mEQEffect.getEnabled() && player.mVIEffect.getEnabled() && player.mBBEffect.getEnabled());
		// One click switches all three effects off; a second click switches them back on.
		player.findViewById(R.id.fx_button).performClick();
		assertFalse(player.mEQEffect.getEnabled() || player.mVIEffect.getEnabled() || player.mBBEffect.getEnabled());
		player.findViewById(R.id.fx_button).performClick();
		assertTrue(player.mEQEffect.getEnabled());
	}

	@Test
	public void superSharpSettingsReachTheEngineAndNo3DButtonShows() throws Exception {
		Mp4Files.writeAvi(folder.newFile("Concert.avi"), 60000, 640, 480);
		HostDevice.mountExternalStorage(folder.getRoot());
		final CinexPlayerActivity player = Viewer.open(Viewer.library(app, 1), "Concert.avi");
		assertTrue(HostDevice.runUntil(() -> player.mMediaPlayerWrapper.isPlaying(), 5000));
		// At start the mode is 1 and the strength is 50.
		assertEquals("on in HD at the default strength", 1, EngineStandIn.told()[1]);
		assertEquals(50, EngineStandIn.told()[2]);

		player.findViewById(R.id.supersharp_sd_hd).performClick();
		assertEquals("SD/HD side by side", 2, EngineStandIn.told()[1]);
		SeekBar strength = (SeekBar) player.findViewById(R.id.supersharp_seek);
		Viewer.touch(strength, strength.getHeight() / 2f, true, Viewer.at(strength, 0.5), Viewer.at(strength, 0.8));
		// The engine gets the exact progress the bar ended at. That value must differ from the
		// default of 50 to show the drag was passed on.
		assertEquals(strength.getProgress(), EngineStandIn.told()[2]);
		assertNotEquals(50, strength.getProgress());
		// Each click of supersharp_left steps the mode: from 2 it goes to 0, and from 0 to 1.
		player.findViewById(R.id.supersharp_left).performClick();
		assertEquals("off", 0, EngineStandIn.told()[1]);
		player.findViewById(R.id.supersharp_left).performClick();
		assertEquals("on again, in HD", 1, EngineStandIn.told()[1]);

		assertNotEquals(View.VISIBLE, player.findViewById(R.id.three_d_btn).getVisibility());
		// Taps the video surface twice, pausing half a second after each, so any controls have
		// time to show; the 3D button must still be hidden afterwards.
		Viewer.touch(player.findViewById(R.id.lv_video_surface), 100, true, 100);
		HostDevice.runUntil(() -> false, 500);
		Viewer.touch(player.findViewById(R.id.lv_video_surface), 100, true, 100);
		HostDevice.runUntil(() -> false, 500);
		assertNotEquals(View.VISIBLE, player.findViewById(R.id.three_d_btn).getVisibility());
	}
}
