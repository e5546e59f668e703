package com.drataza.cinexplayer.tv.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.drataza.cinexplayer.core.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Client of the FilmOn TV web API. Requests run one after another on a background thread and
 * answer on the main thread. init asks for a session key; a channel lookup gets the channel's
 * title and its HLS stream (opening a session first if there is none). The API's base URL is the
 * string resource filmon_api_url.
 */
public class FilmonApiHelper {

	private static final String TAG = "FilmonApiHelper";
	private static final int TIMEOUT_MS = 15000;

	private static FilmonApiHelper sInstance;

	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private volatile String mSessionKey;

	private FilmonApiHelper() {
	}

	public static synchronized FilmonApiHelper getInstance() {
		if (sInstance == null)
			sInstance = new FilmonApiHelper();
		return sInstance;
	}

	/** Opens a new session; the key (or null) goes to listener.onInitResponseRecvd. */
	public void initWithServer(final IFilmonApiListener listener) {
		mExecutor.execute(new Runnable() {
			public void run() {
				try {
					final String key = requestSessionKey();
					mMainHandler.post(new Runnable() {
						public void run() {
							listener.onInitResponseRecvd(key);
						}
					});
				} catch (IOException e) {
					Log.e(TAG, "init failed", e);
					postError(listener);
				} catch (JSONException e) {
					Log.e(TAG, "init answer unreadable", e);
					postError(listener);
				} catch (RuntimeException e) {
					Log.e(TAG, "init failed", e);
					postError(listener);
				}
			}
		});
	}

	/**
	 * Looks up the channel channelId; its stream URL (or null) and title go to
	 * listener.onReceiveChannelStream.
	 */
	public void getChannelStreamAysnc(final String channelId, final IFilmonApiListener listener) {
		mExecutor.execute(new Runnable() {
			public void run() {
				try {
					if (mSessionKey == null && requestSessionKey() == null) {
						postStream(listener, null, null, channelId);
						return;
					}
					HttpAnswer answer = requestChannel(channelId);
					if (answer.status == HttpURLConnection.HTTP_UNAUTHORIZED
							|| answer.status == HttpURLConnection.HTTP_FORBIDDEN) {
						// The session has expired: open a new one and ask once more
						if (requestSessionKey() == null) {
							postStream(listener, null, null, channelId);
							return;
						}
						answer = requestChannel(channelId);
					}
					if (answer.status >= 500)
						throw new IOException("HTTP " + answer.status);
					if (answer.status != HttpURLConnection.HTTP_OK) {
						postStream(listener, null, null, channelId);
						return;
					}
					JSONObject channel = new JSONObject(answer.body);
					postStream(listener, pickStreamUrl(channel.optJSONArray("streams")),
							channel.optString("title", null), channelId);
				} catch (IOException e) {
					Log.e(TAG, "channel " + channelId + " failed", e);
					postError(listener);
				} catch (JSONException e) {
					Log.e(TAG, "channel " + channelId + " answer unreadable", e);
					postError(listener);
				} catch (RuntimeException e) {
					Log.e(TAG, "channel " + channelId + " failed", e);
					postError(listener);
				}
			}
		});
	}

	/**
	 * The HLS URL among the channel's streams, the high quality one if there are several; null
	 * if none is HTTP (for example only RTMP).
	 */
	private static String pickStreamUrl(JSONArray streams) {
		if (streams == null)
			return null;
		String best = null;
		int bestScore = 0;
		for (int i = 0; i < streams.length(); i++) {
			JSONObject stream = streams.optJSONObject(i);
			if (stream == null)
				continue;
			String url = stream.optString("url", null);
			if (url == null)
				continue;
			String lower = url.toLowerCase(Locale.US);
			if (!lower.startsWith("http://") && !lower.startsWith("https://"))
				continue;
			int score = 1;
			if (lower.contains(".m3u8"))
				score += 2;
			if ("high".equalsIgnoreCase(stream.optString("quality")))
				score += 1;
			if (score > bestScore) {
				best = url;
				bestScore = score;
			}
		}
		return best;
	}

	/** Asks for a session key and keeps it; null if the answer has none. */
	private String requestSessionKey() throws IOException, JSONException {
		HttpAnswer answer = get("init?format=json");
		if (answer.status != HttpURLConnection.HTTP_OK) {
			if (answer.status >= 500)
				throw new IOException("HTTP " + answer.status);
			mSessionKey = null;
			return null;
		}
		String key = new JSONObject(answer.body).optString("session_key", null);
		if (key != null && key.length() == 0)
			key = null;
		mSessionKey = key;
		return key;
	}

	private HttpAnswer requestChannel(String channelId) throws IOException {
		return get("channel/" + URLEncoder.encode(channelId, "UTF-8") + "?format=json&session_key="
				+ URLEncoder.encode(mSessionKey, "UTF-8"));
	}

	private void postStream(final IFilmonApiListener listener, final String url, final String title,
			final String channelId) {
		mMainHandler.post(new Runnable() {
			public void run() {
				listener.onReceiveChannelStream(url, title, channelId);
			}
		});
	}

	private void postError(final IFilmonApiListener listener) {
		mMainHandler.post(new Runnable() {
			public void run() {
				listener.onError();
			}
		});
	}

	private static class HttpAnswer {
		final int status;
		final String body;

		HttpAnswer(int status, String body) {
			this.status = status;
			this.body = body;
		}
	}

	private static HttpAnswer get(String service) throws IOException {
		String base = getBaseUrl();
		if (!base.endsWith("/"))
			base += "/";
		HttpURLConnection connection = (HttpURLConnection) new URL(base + service).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestProperty("Accept", "application/json");
			int status = connection.getResponseCode();
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			String body = "";
			if (in != null) {
				try {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1)
						bytes.write(buffer, 0, n);
					body = bytes.toString("UTF-8");
				} finally {
					in.close();
				}
			}
			return new HttpAnswer(status, body);
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * The string resource filmon_api_url. The callers give no Context, so the application's is
	 * taken from the running app.
	 */
	private static String getBaseUrl() throws IOException {
		Context context;
		try {
			context = (Context) Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			context = null;
		}
		if (context == null)
			throw new IOException("No application to read filmon_api_url from");
		return context.getString(R.string.filmon_api_url);
	}
}
