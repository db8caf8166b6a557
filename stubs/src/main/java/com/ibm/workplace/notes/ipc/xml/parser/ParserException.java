/*
 * Stand-in for the host's exception of the IPC toolkit's XML parser.
 */
package com.ibm.workplace.notes.ipc.xml.parser;

public class ParserException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParserException(String message, Throwable cause) {
		super(message, cause);
	}
}
