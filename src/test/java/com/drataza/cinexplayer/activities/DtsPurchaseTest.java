/*
 * Checks the DTS audio add-on from three sides: a purchase through the Amazon purchasing flow that
 * fails, one answered as paid by the test calling AmazonPurchasingObserver directly, and Settings
 * opened with no answer at all. setUp writes a Matroska file with a DTS track into the movies
 * folder, so the library's first row is a movie the player gives up on while DTS is locked.
 * settingsFrom reaches Settings through the settings dialog. The tests then check the purchase
 * views in Settings and how the player reacts to that row.
 */
package com.drataza.cinexplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.amazon.inapp.purchasing.PaidStore;
import com.drataza.cinexplayer.HostDevice;
import com.drataza.cinexplayer.amazon.AmazonPurchasingObserver;
import com.drataza.cinexplayer.core.R;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The DTS add-on is bought through the Amazon stand-in, which never takes a payment. */
@RunWith(RobolectricTestRunner.class)
public class DtsPurchaseTest {

	/** A Matroska file whose only track is DTS audio: EBML header, Segment, Tracks, TrackEntry (type 2, A_DTS). */
	private static final String DTS_MKV = "1a45dfa38b428288" + "6d6174726f736b61" + "18538067911654ae6b8cae8a8381028685415f445453";

	private Application app;

	@Before
	public void setUp() throws Exception {
		// Keeps the subtitle lookup on this machine.
		System.setProperty("opensubtitles.url", "http://127.0.0.1:9/xml-rpc");
		app = RuntimeEnvironment.getApplication();
		FileOutputStream out = new FileOutputStream(new File(HostDevice.withMoviesFolder(app), "Concert.mkv"));
		// The hex constant is parsed as one number, and its bytes form the whole file.
		out.write(new BigInteger(DTS_MKV, 16).toByteArray());
		out.close();
	}

	private static Intent settingsFrom(BrowserActivity library) {
		library.findViewById(R.id.settings_btn).performClick();
		// Row 1 of the settings list is the entry that starts SettingsActivity.
		// getNextStartedActivity removes that intent from the queue so the test can start the
		// activity itself.
		shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.settings_list)).performItemClick(1);
		return shadowOf(library).getNextStartedActivity();
	}

	@Test
	public void thePurchaseFailsVisiblyAndDtsStaysLockedInThePlayer() throws Exception {
		final BrowserActivity library = Library.open(app);
		Library.movie(library, 0);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsFrom(library)).setup().get();

		settings.findViewById(R.id.dts_audio_purchase).performClick();
		// The failure dialog shows only after the store's reply, so the test waits up to five
		// seconds for a showing AlertDialog.
		assertTrue("the failure is shown", HostDevice.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing(), 5000));
		assertEquals(app.getString(R.string.purchase_failed),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		// The purchase button staying visible means DTS is still not bought.
		assertEquals(View.VISIBLE, settings.findViewById(R.id.dts_audio_purchase).getVisibility());
		settings.onBackPressed();

		shadowOf((ListView) library.findViewById(R.id.movie_list)).performItemClick(0);
		assertTrue(HostDevice.runUntil(() -> shadowOf(library).peekNextStartedActivity() != null, 10000));
		CinexPlayerActivity player = HostDevice.startNext(library);
		// With DTS locked, the player finishes as soon as it starts and starts the library again.
		// The library's intent carries show_dts_dialog, and it shows the dts_audio_needed notice.
		assertTrue("the player gives way", player.isFinishing());
		BrowserActivity again = HostDevice.startNext(player);
		AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.dts_audio_needed), shadowOf(notice).getMessage().toString());
		assertTrue(again.getIntent().getBooleanExtra("show_dts_dialog", false));
	}

	/** The store takes the payment (an answer that only the test gives): DTS unlocks and stays so. */
	@Test
	public void aPaidPurchaseUnlocksDtsForThePlayerAndIsKept() throws Exception {
		final BrowserActivity library = Library.open(app);
		Library.movie(library, 0);
		SettingsActivity settings = HostDevice.start(SettingsActivity.class, settingsFrom(library));
		// Lets 300 ms pass so Settings finishes its start-up work before the purchase answer
		// arrives.
		HostDevice.runUntil(() -> false, 300);
		// The answer is built by PaidStore.paid for the current user and delivered through a new
		// observer bound to the open Settings screen.
		new AmazonPurchasingObserver(settings).onPurchaseResponse(PaidStore.paid("paid", settings.getCurrentUser()));
		HostDevice.runUntil(() -> false, 100);
		assertEquals(View.VISIBLE, settings.findViewById(R.id.dts_audio_purchased).getVisibility());
		settings.onBackPressed();
		HostDevice.back(settings, library);

		// Reopening Settings shows that the purchase was stored, not only displayed on the first
		// screen.
		settings = HostDevice.start(SettingsActivity.class, settingsFrom(library));
		HostDevice.runUntil(() -> false, 300);
		assertEquals("kept", View.VISIBLE, settings.findViewById(R.id.dts_audio_purchased).getVisibility());
		settings.onBackPressed();
		HostDevice.back(settings, library);

		shadowOf((ListView) library.findViewById(R.id.movie_list)).performItemClick(0);
		assertTrue(HostDevice.runUntil(() -> shadowOf(library).peekNextStartedActivity() != null, 10000));
		CinexPlayerActivity player = HostDevice.startNext(library);
		// With DTS unlocked, the same movie keeps the player open.
		assertFalse("the player keeps the DTS movie", player.isFinishing());
	}

	@Test
	public void openingSettingsUnlocksNothingBeforeTheStoreAnswers() throws Exception {
		BrowserActivity library = Library.open(app);

		Robolectric.buildActivity(SettingsActivity.class, settingsFrom(library)).create();

		// getBoolean falls back to false when the key is missing, so this holds both when
		// PREF_DTS_AUDIO was never written and when it was written as false.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(BaseActivity.PREF_DTS_AUDIO, false));
	}
}
