/*
 * Checked exception for data-layer failures, whose four constructors pass message and cause
 * straight to Exception.
 */
package com.drataza.cinexplayer.db;

public class CineXPlayerDataException extends Exception {

	private static final long serialVersionUID = 704941161910808026L;

	public CineXPlayerDataException() {
	}

	public CineXPlayerDataException(String message) {
		super(message);
	}

	public CineXPlayerDataException(Throwable throwable) {
		super(throwable);
	}

	public CineXPlayerDataException(String message, Throwable throwable) {
		super(message, throwable);
	}

}
