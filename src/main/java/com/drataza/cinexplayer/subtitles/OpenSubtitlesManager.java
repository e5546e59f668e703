/*
 * Talks to the OpenSubtitles XML-RPC API through one shared instance that holds the session token.
 * logIn stores the token from a successful LogIn reply, each query sends that token as its first
 * argument, and logOut sends it and clears it on success. Each call builds a fresh XMLRPCClient
 * for the URL read at that moment and logs the reply. On an XMLRPCException it prints the stack
 * trace and returns an empty map or false instead of throwing.
 */
package com.drataza.cinexplayer.subtitles;

import android.util.Log;

import com.drataza.cinexplayer.MediaFile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;

public class OpenSubtitlesManager {
	
	private final static String TAG = "OpenSubtitlesManager";
	// The system property "opensubtitles.url" points the app at another OpenSubtitles server; read at each call.
	private static String xmlrpcUrl() {
		return System.getProperty("opensubtitles.url", "http://nxp.api.opensubtitles.org/xml-rpc");
	}
	
	/**
	 * Created lazily by getInstance, whose synchronized check makes concurrent first calls share
	 * one instance.
	 */
	private static OpenSubtitlesManager instance = null;
	/**
	 * Null means logged out. logIn sets it, logOut clears it, and isAuthenticated tests it.
	 */
	private String token;
	
	private OpenSubtitlesManager() {
		super();
		this.token = null;
	}
	
	public static synchronized OpenSubtitlesManager getInstance() {
		if(instance == null) {
			instance = new OpenSubtitlesManager();
		}
		return instance;
	}
	
	@SuppressWarnings("unchecked")
	public Map<String, Object> searchSubtitles(MediaFile mf) {
		
		XMLRPCClient client = new XMLRPCClient(xmlrpcUrl());
		Map<String, Object> resultMap = new HashMap<String, Object>();

		// Setup args for call
		Map<String, Object> requestMap = new HashMap<String, Object>();
		requestMap.put("moviehash", mf.getFilehash());
		
		File file = new File(mf.getFullPath());
		if(file != null && file.exists()) {
			// XML-RPC integers are 32-bit, so a size above 2,147,483,647 bytes is sent as a
			// string: 3,000,000,000 becomes "3000000000". A file not found locally is sent with no
			// size at all.
			requestMap.put("moviebytesize", file.length() > Integer.MAX_VALUE ? (Object) String.valueOf(file.length()) : (int) file.length());
		}
		
		// SearchSubtitles takes an array of query structs; this sends a single query.
		List<Map<String, Object>> requestMapArray = new ArrayList<Map<String, Object>>();
		requestMapArray.add(requestMap);
		
		try {
			// A reply that is not a map throws ClassCastException, which is not caught here.
			resultMap = (Map<String, Object>) client.call("SearchSubtitles", getToken(), requestMapArray);
			Log.i(TAG, "searchSubtitles: " + resultMap);
		} catch (XMLRPCException e) {
			e.printStackTrace();
		}
		
		// Still empty when the call failed.
		return resultMap;
	}
	
	@SuppressWarnings("unchecked")
	public Map<Object, Object> getIMDBInfo(String fileHash) {

		XMLRPCClient client = new XMLRPCClient(xmlrpcUrl());

		Map<Object, Object> resultMap = new HashMap<Object, Object>();

		// Setup args for call
		String[] fileHashes = {fileHash};
		
		try {
			resultMap = (Map<Object, Object>) client.call("CheckMovieHash", getToken(), fileHashes);
			Log.i(TAG, "CheckMovieHash: " + resultMap);
		} catch (XMLRPCException e) {
			e.printStackTrace();
		}
		return resultMap;
	}
	
	@SuppressWarnings("unchecked")
	public Map<Object, Object> getIMDBInfo(String[] fileHashes) {

		XMLRPCClient client = new XMLRPCClient(xmlrpcUrl());

		Map<Object, Object> resultMap = new HashMap<Object, Object>();

		try {
			resultMap = (Map<Object, Object>) client.call("CheckMovieHash", getToken(), fileHashes);
			Log.i(TAG, "CheckMovieHash: " + resultMap);
		} catch (XMLRPCException e) {
			e.printStackTrace();
		}
		return resultMap;
	}
	
	@SuppressWarnings("unchecked")
	public Map<Object, Object> getIMDBMovieDetails(String imdbid) {

		XMLRPCClient client = new XMLRPCClient(xmlrpcUrl());

		Map<Object, Object> resultMap = new HashMap<Object, Object>();

		try {
			resultMap = (Map<Object, Object>) client.call("GetIMDBMovieDetails", getToken(), imdbid);
			Log.i(TAG, "GetIMDBMovieDetails: " + resultMap);
		} catch (XMLRPCException e) {
			e.printStackTrace();
		}
		return resultMap;
	}
	
	/**
	 * Log in to OpenSubtitles, set the internal token variable with the token they gave back and return true/false.
	 */
	@SuppressWarnings("unchecked")
	public boolean logIn(String username, String password, String language, String useragent) {

		boolean result = false;

		XMLRPCClient client = new XMLRPCClient(xmlrpcUrl());

		try {
			Map<Object, Object> resultMap = (Map<Object, Object>) client.call("LogIn", username, password, language, useragent);
			// the response carries the session token, so only the status is logged
			Log.i(TAG, "LogIn: " + resultMap.get("status"));
			// Succeeds only on an exact "200 OK" status with a token present. On any other reply
			// the previous token stays as it was.
			if(resultMap.get("status") != null && 
					resultMap.get("status").equals("200 OK") && 
					resultMap.get("token") != null) {
				
				result = true;
				setToken((String) resultMap.get("token"));
			}
		} catch (XMLRPCException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Logout from OpenSubtitles, return true if successful. False otherwise.
	 */
	@SuppressWarnings("unchecked")
	public boolean logOut() {

		boolean result = false;

		// Without a token, no request is made.
		if(getToken() == null) {
			result = false;
		} else {
			XMLRPCClient client = new XMLRPCClient(xmlrpcUrl());

			try {
				Map<Object, Object> resultMap = (Map<Object, Object>) client.call("LogOut", getToken());
				Log.i(TAG, "LogOut: " + resultMap);
				if(resultMap.get("status") != null &&
						resultMap.get("status").equals("200 OK")) {
					result = true;
					// When LogOut fails or throws, the token is kept, so isAuthenticated stays
					// true.
					setToken(null);
				}
			} catch (XMLRPCException e) {
				e.printStackTrace();
			}
		}

		return result;
	}
	
	/**
	 * Return whether the user is authenticated or not.
	 * @return true if the user is authenticated, false otherwise.
	 */
	public boolean isAuthenticated() {
		return (getToken() != null);
	}

	/**
	 * @return the token
	 */
	public String getToken() {
		return token;
	}

	/**
	 * @param token the token to set
	 */
	public void setToken(String token) {
		this.token = token;
	}

	@Override
	public String toString() {
		return "OpenSubtitlesManager [token=" + token + "]";
	}
}
