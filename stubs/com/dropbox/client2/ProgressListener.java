/*
 * Replacement for com.dropbox.client2.ProgressListener of the Dropbox Android SDK v1. The stand-in
 * DropboxAPI.getFile reports the bytes copied so far and the file size through it.
 */
package com.dropbox.client2;

public abstract class ProgressListener {

	public abstract void onProgress(long bytes, long total);
}
