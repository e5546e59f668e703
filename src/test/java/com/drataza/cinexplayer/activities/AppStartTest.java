/*
 * Drives the real launch path: a launcher intent builds the splash activity, the licence dialog is
 * accepted, and the splash's next started activity is brought up as the library. setUp puts one
 * mp4 and one text file in the Movies folder of mounted storage, so the library is expected to
 * list exactly the mp4. The second test checks that acceptance carries over to the next launch by
 * counting the dialogs shown before and after it.
 */
package com.drataza.cinexplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.drataza.cinexplayer.HostDevice;
import com.drataza.cinexplayer.MediaFile;
import com.drataza.cinexplayer.core.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The app starts from its launcher: licence, splash, then the library of the media on storage. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		// Points the subtitle lookup at port 9 on this machine, so no request leaves it.
		System.setProperty("opensubtitles.url", "http://127.0.0.1:9/xml-rpc");
		app = RuntimeEnvironment.getApplication();
		HostDevice.bindServices(app);
		// Movies is created under the storage root that mountExternalStorage(null) returns.
		File movies = new File(HostDevice.mountExternalStorage(null), "Movies");
		movies.mkdirs();
		new FileOutputStream(new File(movies, "Holiday.mp4")).close();
		// notes.txt is the negative case: the scan must skip it, so the list count reaches 1, not
		// 2.
		new FileOutputStream(new File(movies, "notes.txt")).close();
	}

	private SplashActivity launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
	}

	private static BrowserActivity libraryAfterSplash(final SplashActivity splash) throws Exception {
		assertTrue("the splash forwards", HostDevice.runUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 10000));
		return HostDevice.startNext(splash);
	}

	@Test
	public void theFirstStartAsksForTheLicenceThenListsTheMediaOnStorage() throws Exception {
		SplashActivity splash = launch();
		AlertDialog licence = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.license_title), shadowOf(licence).getTitle().toString());
		// peekNextStartedActivity leaves any intent queued, so null here means the splash has
		// started nothing while the dialog waits.
		assertEquals("nothing opens before the licence is accepted", null, shadowOf(splash).peekNextStartedActivity());

		licence.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final BrowserActivity library = libraryAfterSplash(splash);

		final ListView list = (ListView) library.findViewById(R.id.movie_list);
		assertTrue("the scan lists the movie", HostDevice.runUntil(() -> list.getAdapter().getCount() == 1, 10000));
		assertEquals("Holiday.mp4", ((MediaFile) list.getAdapter().getItem(0)).getFileName());
	}

	@Test
	public void onceAcceptedTheNextStartGoesStraightToTheLibrary() throws Exception {
		launch();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main-thread work that the click queued before the app is launched a second
		// time.
		shadowOf(Looper.getMainLooper()).idle();
		// Baseline count of dialogs shown so far; if the second launch showed the licence again,
		// this size would grow.
		int dialogs = ShadowDialog.getShownDialogs().size();

		SplashActivity again = launch();

		assertEquals("no licence dialog this time", dialogs, ShadowDialog.getShownDialogs().size());
		assertTrue(libraryAfterSplash(again) instanceof BrowserActivity);
	}
}
