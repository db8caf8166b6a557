/*
 * Stand-in for the host's user interface workspace: temporary documents and the compose window,
 * whose save stores the document in the chosen database.
 */
package com.ibm.notes.java.ui;

import com.ibm.notes.java.api.data.NotesDatabaseData;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesException;
import lotus.domino.Session;

public class NotesUIWorkspace {

	public NotesUIWorkspace() {
	}

	/** A new document of no database. */
	public Document getTemporaryDocument(Session session) throws NotesException {
		return new Document();
	}

	/** Saves the document into the database, as the user's save in the compose window does. */
	public void composeDocument(NotesDatabaseData data, Document doc) throws NotesException {
		Database db = new Session().getDatabase(data.getServer(), data.getFilePath());
		if (!db.isOpen()) {
			db.open();
		}
		doc.save(db);
	}
}
