/*
 * Replacement for com.dropbox.client2.exception.DropboxServerException of the Dropbox Android SDK
 * v1. The stand-in DropboxAPI throws it where the Dropbox server answered with an error: a missing
 * path, an existing move target, an unchanged listing (hash), a listing over the file limit.
 */
package com.dropbox.client2.exception;

public class DropboxServerException extends DropboxException {

	private static final long serialVersionUID = 1L;

	public DropboxServerException(String message) {
		super(message);
	}
}
