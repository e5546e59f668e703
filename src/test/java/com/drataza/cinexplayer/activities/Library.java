package com.drataza.cinexplayer.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.view.View;

import com.drataza.cinexplayer.HostDevice;
import com.drataza.cinexplayer.core.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The user's way into the library: the app from its launcher, the licence accepted. */
final class Library {

	private Library() {
	}

	static BrowserActivity open() throws Exception {
		System.setProperty("opensubtitles.url", "http://127.0.0.1:9/xml-rpc");
		Application app = RuntimeEnvironment.getApplication();
		HostDevice.bindServices(app);
		HostDevice.mountExternalStorage(null);
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(HostDevice.runUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 10000));
		BrowserActivity library = HostDevice.startNext(splash);
		HostDevice.runUntil(() -> library.findViewById(R.id.loading).getVisibility() != View.VISIBLE, 5000);
		return library;
	}
}
