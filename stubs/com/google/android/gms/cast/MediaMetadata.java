/*
 * Stand-in for com.google.android.gms.cast.MediaMetadata of the Google Cast API: the title and
 * other text sent with a media item.
 */
package com.google.android.gms.cast;

import android.os.Bundle;

public class MediaMetadata {

	public static final int MEDIA_TYPE_MOVIE = 1;

	public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";
	public static final String KEY_SUBTITLE = "com.google.android.gms.cast.metadata.SUBTITLE";

	private final Bundle mValues = new Bundle();

	public MediaMetadata(int mediaType) {
	}

	public void putString(String key, String value) {
		mValues.putString(key, value);
	}

	public String getString(String key) {
		return mValues.getString(key);
	}
}
