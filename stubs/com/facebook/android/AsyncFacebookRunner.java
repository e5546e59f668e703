/*
 * Stand-in for com.facebook.android.AsyncFacebookRunner of the legacy Facebook Android SDK
 * (Graph requests on a background thread), which no package registry serves in the form the app
 * uses. No request leaves the phone: the stand-in keeps every request and every posted object in
 * memory (a test reads them with getRecordedRequests()) and answers through the RequestListener,
 * from a background thread like the real runner, with a Graph-style JSON text:
 *   POST <path>         -> {"id": "<new id>"}; a photo (path ending in "photos") also gets a made-up
 *                          "source" link that a later GET returns;
 *   GET <id of a post>  -> the kept object: {"id": ..., and "source" for a photo};
 *   GET me              -> {"id": ..., "name": ...} (no profile picture is kept);
 *   anything else, or no valid session -> {"error": {...}} (Util.parseJson turns it into FacebookError).
 */
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AsyncFacebookRunner {

	/** Id and name of the signed-in user as the stand-in reports them for "me". */
	private static final String USER_ID = "local_user";
	private static final String USER_NAME = "Local User";

	private static final List<RecordedRequest> sRequests = new ArrayList<RecordedRequest>();
	private static final Map<String, JSONObject> sObjects = new HashMap<String, JSONObject>();
	private static int sNextId = 1;

	private final Facebook mFb;

	/**
	 * Callback of a Graph request. onComplete gets the raw response text, which may hold an
	 * {"error": ...} object.
	 */
	public static interface RequestListener {

		public void onComplete(String response, Object state);

		public void onIOException(IOException e, Object state);

		public void onFileNotFoundException(FileNotFoundException e, Object state);

		public void onMalformedURLException(MalformedURLException e, Object state);

		public void onFacebookError(FacebookError e, Object state);
	}

	/**
	 * One request as the app made it, with the answer the stand-in gave.
	 */
	public static final class RecordedRequest {
		public final String graphPath;
		/** A copy of the parameters (byte arrays such as "picture" are kept as given). */
		public final Bundle params;
		public final String httpMethod;
		public final String response;

		RecordedRequest(String graphPath, Bundle params, String httpMethod, String response) {
			this.graphPath = graphPath;
			this.params = params;
			this.httpMethod = httpMethod;
			this.response = response;
		}
	}

	public AsyncFacebookRunner(Facebook fb) {
		mFb = fb;
	}

	/**
	 * Answers on a background thread, as the real runner does.
	 */
	public void request(final String graphPath, Bundle parameters, final String httpMethod,
			final RequestListener listener, final Object state) {
		final Bundle params = parameters != null ? new Bundle(parameters) : new Bundle();
		new Thread() {
			@Override
			public void run() {
				String response = answer(graphPath, params, httpMethod);
				if (listener != null) {
					listener.onComplete(response, state);
				}
			}
		}.start();
	}

	/**
	 * Ends the session on the phone and answers "true" on a background thread.
	 */
	public void logout(Context context, final RequestListener listener) {
		mFb.clearSession();
		new Thread() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onComplete("true", null);
				}
			}
		}.start();
	}

	/** Every request made so far, oldest first. */
	public static List<RecordedRequest> getRecordedRequests() {
		synchronized (sRequests) {
			return Collections.unmodifiableList(new ArrayList<RecordedRequest>(sRequests));
		}
	}

	/** Forgets the recorded requests and the kept objects. */
	public static void clearRecordedRequests() {
		synchronized (sRequests) {
			sRequests.clear();
			sObjects.clear();
			sNextId = 1;
		}
	}

	@SuppressWarnings("deprecation")
	private String answer(String graphPath, Bundle params, String httpMethod) {
		String method = httpMethod != null ? httpMethod.toUpperCase() : "GET";
		String path = graphPath != null ? graphPath : "";
		String response;
		synchronized (sRequests) {
			try {
				if (!mFb.isSessionValid()) {
					response = error("An active access token must be used to query information about the current user.",
							"OAuthException", 2500);
				} else if (method.equals("POST")) {
					String id = "local_" + (sNextId++);
					JSONObject object = new JSONObject();
					object.put("id", id);
					for (String key : params.keySet()) {
						Object value = params.get(key);
						if (value instanceof String) {
							object.put(key, value);
						}
					}
					if (path.endsWith("photos")) {
						object.put("source", "http://localhost/facebook-stand-in/photos/" + id + ".png");
					}
					sObjects.put(id, object);
					response = new JSONObject().put("id", id).toString();
				} else if (method.equals("GET") && path.equals("me")) {
					response = new JSONObject().put("id", USER_ID).put("name", USER_NAME).toString();
				} else if (method.equals("GET") && sObjects.containsKey(path)) {
					response = sObjects.get(path).toString();
				} else {
					response = error("Unsupported " + method.toLowerCase() + " request.", "GraphMethodException", 100);
				}
			} catch (JSONException e) {
				response = "false";
			}
			sRequests.add(new RecordedRequest(graphPath, params, httpMethod, response));
		}
		return response;
	}

	private static String error(String message, String type, int code) throws JSONException {
		JSONObject error = new JSONObject();
		error.put("message", message);
		error.put("type", type);
		error.put("code", code);
		return new JSONObject().put("error", error).toString();
	}
}
