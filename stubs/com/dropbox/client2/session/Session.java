/*
 * Replacement for com.dropbox.client2.session.Session of the Dropbox Android SDK v1 (the stand-in
 * works on a local directory and signs in to nothing).
 */
package com.dropbox.client2.session;

public interface Session {

	enum AccessType {
		APP_FOLDER
	}

	boolean isLinked();
}
