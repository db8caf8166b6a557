/*
 * Stand-in for the host's native API session: opens the databases of the data folder to read
 * their design note.
 */
package com.ibm.designer.domino.napi;

import lotus.domino.Database;
import lotus.domino.NotesException;
import lotus.domino.Session;

public class NotesSession {

	private final Session session = new Session();

	/** Nothing to set up: any thread may use the data folder. */
	public static void notesInitThread() throws NotesAPIException {
	}

	public static void notesTermThread() throws NotesAPIException {
	}

	public NotesSession() throws NotesAPIException {
	}

	/** The database; null when there is no such database. */
	public NotesDatabase getDatabase(String server, String path) throws NotesAPIException {
		try {
			Database db = session.getDatabase(server, path);
			return db.getFolder().exists() && db.getFilePath().length() > 0 ? new NotesDatabase(db) : null;
		} catch (NotesException e) {
			throw new NotesAPIException(e.text, e);
		}
	}

	public void recycle() throws NotesAPIException {
	}
}
