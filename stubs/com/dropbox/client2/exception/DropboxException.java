/*
 * Replacement for com.dropbox.client2.exception.DropboxException of the Dropbox Android SDK v1,
 * whose server was switched off. Thrown by the stand-in DropboxAPI, which keeps the app folder in a
 * local directory.
 */
package com.dropbox.client2.exception;

public class DropboxException extends Exception {

	private static final long serialVersionUID = 1L;

	public DropboxException(String message) {
		super(message);
	}

	public DropboxException(String message, Throwable cause) {
		super(message, cause);
	}
}
