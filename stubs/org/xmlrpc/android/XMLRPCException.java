/*
 * Replacement for org.xmlrpc.android.XMLRPCException of the android-xmlrpc library, which no
 * registry serves. The stand-in XMLRPCClient wraps every failure of a call in it.
 */
package org.xmlrpc.android;

public class XMLRPCException extends Exception {

	private static final long serialVersionUID = 1L;

	public XMLRPCException(String message, Throwable cause) {
		super(message, cause);
	}
}
