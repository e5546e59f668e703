package com.drataza.cinexplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.drataza.lvmediaplayer.LVMediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the device's part for the app under Robolectric, and no more: it mounts the external
 * storage, binds the app's services as Android binds them and delivers their start commands,
 * starts the activities the app asks for, gives the phone a loopback Wi-Fi, shows surfaces, lets
 * the platform's media player play a file, and closes the app at a test's end.
 */
public final class HostDevice {

	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private static final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
	private static Application phone;
	private static final Set<Activity> shown = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

	private HostDevice() {
	}

	/**
	 * The phone with the app installed and nothing else: an empty external storage, the app's
	 * services bound, OpenSubtitles pointed at a closed port of this machine.
	 */
	public static Application phone() throws Exception {
		System.setProperty("opensubtitles.url", "http://127.0.0.1:9/xml-rpc");
		Application app = RuntimeEnvironment.getApplication();
		mountExternalStorage(null);
		bindServices(app);
		return app;
	}

	/**
	 * Mounts the external storage, holding a copy of the given folder's files (if any), with the
	 * public folders (Download, Movies, ...) inside it as on a device. Each test is a new phone:
	 * Robolectric keeps one storage folder for all tests of a run, so a test's first mount empties
	 * it.
	 */
	public static File mountExternalStorage(File mediaFolder) throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File storage = Environment.getExternalStorageDirectory();
		if (phone != RuntimeEnvironment.getApplication()) {
			phone = RuntimeEnvironment.getApplication();
			delete(storage);
			storage.mkdirs();
		}
		ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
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
				File copy = new File(to, child.getName());
				Files.copy(child.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
				try {
					knowVideo(copy.getPath(), copy);
					knowVideo("file://" + copy.getPath(), copy);
				} catch (IOException notAVideo) {
					// the players do not know it
				}
			}
		}
	}

	/**
	 * Tells the platform's players (MediaPlayer, VideoView) what a device learns when it opens the
	 * given source (a path or URI): the video of that file, whose duration its header names.
	 */
	public static void knowVideo(String source, File file) throws IOException {
		LVMediaMetadataRetriever header = new LVMediaMetadataRetriever();
		try {
			header.open(file.getPath());
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(header.getDuration(), 0));
		} finally {
			header.close();
		}
	}

	/**
	 * Shows the activity's video as a device does: each SurfaceView's surface is created, and a
	 * VideoView opens its URI, prepared when the video is known and failing otherwise.
	 */
	public static void showVideo(View view) {
		if (view instanceof VideoView) {
			ShadowVideoView video = shadowOf((VideoView) view);
			ShadowMediaPlayer.MediaInfo info = video.getVideoURIString() == null ? null
					: ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(video.getVideoURIString()));
			if (info != null) {
				video.setDuration(info.duration);
				video.getOnPreparedListener().onPrepared(new MediaPlayer());
			} else {
				video.getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			}
		} else if (view instanceof SurfaceView) {
			SurfaceHolder holder = ((SurfaceView) view).getHolder();
			for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks())) {
				callback.surfaceCreated(holder);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				showVideo(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/** A new device: the app's services bound, the storage mounted with an empty Movies folder (returned). */
	public static File withMoviesFolder(Application app) throws Exception {
		bindServices(app);
		File movies = new File(mountExternalStorage(null), "Movies");
		movies.mkdirs();
		return movies;
	}

	/**
	 * Creates each service the manifest declares, so that bindService reaches it. What an earlier
	 * test started is forgotten.
	 */
	@SuppressWarnings("unchecked")
	public static void bindServices(Application app) throws Exception {
		activities.clear();
		services.clear();
		for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(info.name);
			Intent intent = new Intent(app, type);
			ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
			Service service = controller.get();
			services.put(info.name, controller);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
		}
	}

	/** Delivers the start commands the app sent to its services (created by bindServices). */
	public static void startServices(Application app) {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			ServiceController<? extends Service> service = services.get(intent.getComponent().getClassName());
			if (service != null) {
				service.get().onStartCommand(intent, 0, 1);
			}
		}
	}

	/**
	 * Connects the phone to a Wi-Fi with the given address, which must be a loopback one
	 * (127.0.0.x) so that whatever the app sends on its Wi-Fi stays on this machine. As on a phone,
	 * mobile data goes off while Wi-Fi is on.
	 */
	public static void connectWifi(Application app, String address) throws IOException {
		InetAddress ip = InetAddress.getByName(address);
		if (!ip.isLoopbackAddress()) {
			throw new IllegalArgumentException("The phone's Wi-Fi stays on loopback: " + address);
		}
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(ip);
		shadowOf((WifiManager) app.getSystemService(Application.WIFI_SERVICE)).setConnectionInfo(info);
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		shadowOf(connectivity).setActiveNetworkInfo(wifi);
	}

	/**
	 * The platform's media framework can play this video (on the device's clock) and read its
	 * size, length and a grey middle frame for thumbnails.
	 */
	public static void playable(File video, int durationMs, int width, int height) {
		String path = video.getPath();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationMs);
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + width);
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + height);
		ShadowMediaMetadataRetriever.addFrame(path, durationMs * 1000L / 2, Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
	}

	/**
	 * Starts, as Android would, the activity that the given one asked for last, which leaves the
	 * screen for it.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T startNext(Activity from) throws ClassNotFoundException {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		boolean covers = shown.remove(from);
		if (covers) {
			lifecycleOf(from).pause();
		}
		T next = start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
		if (covers) {
			lifecycleOf(from).stop();
		}
		return next;
	}

	/** Starts an activity; the phone turns to landscape when the activity asks for it. */
	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		int requested = controller.get().getRequestedOrientation();
		if ((requested == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || requested == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
				&& controller.get().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			RuntimeEnvironment.setQualifiers("+land");
			controller.configurationChange();
		}
		activities.add(controller);
		shown.add(controller.get());
		return controller.get();
	}

	/** An activity on the screen leaves it: the user went home, or another app covers it. */
	public static void leave(Activity activity) {
		shown.remove(activity);
		lifecycleOf(activity).pause().stop();
	}

	/** The user comes back to an activity that left the screen: restarted, started, resumed. */
	public static void comeBack(Activity activity) {
		comeBack(activity, null, Activity.RESULT_CANCELED, null);
	}

	/**
	 * An activity that left the screen for another comes back with the result of its request, as
	 * Android does for an app that targets SDK 22 (before R): given the result, then restarted,
	 * started and resumed.
	 */
	public static void comeBack(Activity activity, Intent request, int resultCode, Intent result) {
		if (request != null) {
			shadowOf(activity).receiveResult(request, resultCode, result);
		}
		if (!shown.contains(activity)) {
			lifecycleOf(activity).restart();
			if (!activity.isFinishing()) {
				lifecycleOf(activity).resume();
				shown.add(activity);
			}
		}
	}

	/**
	 * An activity finished: it pauses, the activity that started it comes back with its result, and
	 * it is destroyed; the background work its pause queued (AsyncTask) runs before that, as the
	 * time a device takes to stop it gives it.
	 */
	public static void back(Activity finished, Activity caller) throws InterruptedException {
		ActivityController<?> closing = lifecycleOf(finished);
		if (shown.remove(finished)) {
			closing.pause();
		}
		comeBack(caller, finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		if (closing != null) {
			settle();
			closing.stop().destroy();
		}
	}

	/** Lets the app's queued background work (AsyncTask) finish and hand its results to the main thread. */
	public static void settle() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		while (!done.await(20, TimeUnit.MILLISECONDS)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The life cycle of an activity that startNext started, to pause or resume it as Android does. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> lifecycleOf(T activity) {
		for (ActivityController<? extends Activity> controller : activities) {
			if (controller.get() == activity) {
				return (ActivityController<T>) controller;
			}
		}
		return null;
	}

	/** Ends the app as Android does when it is closed: its activities, then its services, are destroyed. */
	public static void shutDown() {
		for (int i = activities.size() - 1; i >= 0; i--) {
			activities.get(i).close();
		}
		activities.clear();
		for (ServiceController<? extends Service> service : services.values()) {
			service.destroy();
		}
		services.clear();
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
