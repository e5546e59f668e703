package com.drataza.cinexplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.drataza.cinexplayer.activities.BrowserActivity;
import com.drataza.cinexplayer.activities.PlayerActivityBase;
import com.drataza.cinexplayer.activities.SplashActivity;
import com.drataza.cinexplayer.core.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as a device does, from the manifest's launcher activity, with the external
 * storage holding the media files of the folder given in -Dmedia. With -Daccept=true the user taps
 * "Accept" on the evaluation licence. In the library the user taps the video named in -Dopen
 * (else the first one listed), which opens in its player. Each screen shown is printed with its
 * visible texts and drawn to target/screens/.
 * Run: mvn -B test -Dtest=AppStart -Dmedia=DIR [-Daccept=true] [-Dopen=NAME] [-Dwifi=127.0.0.x]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	private int screens = 0;

	@Test
	public void start() throws Exception {
		// The outside services' settings point at this machine.
		System.setProperty("opensubtitles.url", "http://127.0.0.1:8095/xml-rpc");
		Application app = RuntimeEnvironment.getApplication();
		String media = System.getProperty("media");
		HostDevice.mountExternalStorage(media == null ? null : new File(media));
		// The phone's Wi-Fi is on loopback, so that UPnP searches and SMB scans stay on this machine.
		HostDevice.connectWifi(app, System.getProperty("wifi", "127.0.0.1"));
		HostDevice.bindServices(app);
		// The phone's battery is full (the players show its level).
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 100));

		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
		while (screen != null) {
			// A player is shown as it opens, with its controls still over the picture.
			HostDevice.runUntil(() -> false, screen instanceof PlayerActivityBase ? 300 : 2000);
			show(screen);
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog instanceof AlertDialog && dialog.isShowing()) {
				if (!Boolean.getBoolean("accept")) {
					return;
				}
				Button accept = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
				System.out.println("Tap: " + accept.getText());
				accept.performClick();
			}
			if (screen instanceof BrowserActivity) {
				open((ListView) screen.findViewById(R.id.movie_list));
			}
			final Activity current = screen;
			if (!HostDevice.runUntil(() -> org.robolectric.Shadows.shadowOf(current).peekNextStartedActivity() != null, 10000)) {
				return;
			}
			screen = HostDevice.startNext(screen);
			HostDevice.showVideo(screen.getWindow().getDecorView());
		}
	}

	/** Taps the video named in -Dopen, else the first one, once the library lists it. */
	private static void open(final ListView list) throws Exception {
		HostDevice.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 10000);
		for (int i = list.getAdapter() == null ? 0 : list.getAdapter().getCount() - 1; i >= 0; i--) {
			MediaFile file = (MediaFile) list.getAdapter().getItem(i);
			if (i == 0 || file.getFileName().equals(System.getProperty("open"))) {
				System.out.println("Tap: " + file.getFileName());
				org.robolectric.Shadows.shadowOf(list).performItemClick(i);
				return;
			}
		}
	}

	private void show(Activity activity) throws IOException {
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView(), "  ");
		draw(activity.getWindow().getDecorView(), activity.getClass().getSimpleName());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog:");
			print(dialog.getWindow().getDecorView(), "  ");
			draw(dialog.getWindow().getDecorView(), activity.getClass().getSimpleName() + "-dialog");
		}
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText().toString().replace("\n", "\n" + indent));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}

	private void draw(View view, String name) throws IOException {
		if (view.getWidth() <= 0 || view.getHeight() <= 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File("target/screens", (++screens) + "-" + name + ".png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		System.out.println("Drawn: " + file.getPath());
	}
}
