/*
 * Stand-in for the host's native API exception.
 */
package com.ibm.designer.domino.napi;

public class NotesAPIException extends Exception {

	private static final long serialVersionUID = 1L;

	NotesAPIException(String message, Throwable cause) {
		super(message, cause);
	}
}
