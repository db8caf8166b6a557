/*
 * Stand-in for the host's description of a database: its server (in canonical form) and file path.
 */
package com.ibm.notes.java.api.data;

import lotus.domino.Database;
import lotus.domino.NotesException;

public class NotesDatabaseData {

	private final String server;
	private final String filePath;

	public NotesDatabaseData(Database db) throws NotesException {
		this.server = canonical(db.getServer());
		this.filePath = db.getFilePath();
	}

	/** "Catalog/Acme" as CN=Catalog/O=Acme, "a/b/c" as CN=a/OU=b/O=c; a flat name as it is. */
	public String getServer() {
		return server;
	}

	public String getFilePath() {
		return filePath;
	}

	private static String canonical(String name) {
		if (name == null || name.indexOf('/') < 0 || name.contains("=")) {
			return name == null ? "" : name;
		}
		String[] parts = name.split("/");
		StringBuilder s = new StringBuilder("CN=").append(parts[0]);
		for (int i = 1; i < parts.length; i++) {
			s.append(i == parts.length - 1 ? "/O=" : "/OU=").append(parts[i]);
		}
		return s.toString();
	}
}
