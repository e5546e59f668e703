package com.drataza.cinexplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Plays the device's part for the app under Robolectric, and no more: it mounts the external
 * storage, binds the app's services as Android binds them, and starts the activities the app asks
 * for.
 */
public final class HostDevice {

	private HostDevice() {
	}

	private static Application phone;

	/**
	 * Mounts the external storage, holding a copy of the given folder's files (if any). Each test
	 * is a new phone: Robolectric keeps one storage folder for all tests of a run, so a test's first
	 * mount empties it.
	 */
	public static File mountExternalStorage(File mediaFolder) throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File storage = Environment.getExternalStorageDirectory();
		if (phone != RuntimeEnvironment.getApplication()) {
			phone = RuntimeEnvironment.getApplication();
			delete(storage);
			storage.mkdirs();
		}
		if (mediaFolder != null) {
			copy(mediaFolder, storage);
		}
		return storage;
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		for (File child : children == null ? new File[0] : children) {
			delete(child);
		}
		file.delete();
	}

	private static void copy(File from, File to) throws IOException {
		to.mkdirs();
		File[] children = from.listFiles();
		for (File child : children == null ? new File[0] : children) {
			if (child.isDirectory()) {
				copy(child, new File(to, child.getName()));
			} else {
				Files.copy(child.toPath(), new File(to, child.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/** Creates each service the manifest declares, so that bindService reaches it. */
	@SuppressWarnings("unchecked")
	public static void bindServices(Application app) throws Exception {
		for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(info.name);
			Intent intent = new Intent(app, type);
			Service service = Robolectric.buildService(type, intent).create().get();
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
		}
	}

	/** Starts, as Android would, the activity that the given one asked for last. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T startNext(Activity from) throws ClassNotFoundException {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		return controller.setup().get();
	}

	/** Runs the main looper, as the device's clock goes on, until the condition holds or time is up. */
	public static boolean runUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			if (condition.call()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}
}
