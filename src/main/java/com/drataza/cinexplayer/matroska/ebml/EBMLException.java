package com.drataza.cinexplayer.matroska.ebml;

/**
 * The data is not valid EBML (the binary format of Matroska files).
 */
public class EBMLException extends Exception {

	private static final long serialVersionUID = 1L;

	public EBMLException(String message) {
		super(message);
	}
}
