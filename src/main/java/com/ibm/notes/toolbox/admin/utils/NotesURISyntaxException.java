package com.ibm.notes.toolbox.admin.utils;

import java.net.URISyntaxException;

/**
 * A URISyntaxException for URIs with the "notes" scheme.
 *
 */
public class NotesURISyntaxException extends URISyntaxException {

	/**
	 * Keeps the input string and reason exactly as URISyntaxException does.
	 */
	public NotesURISyntaxException(String str, String reason) {
		super(str, reason);
	}

}
