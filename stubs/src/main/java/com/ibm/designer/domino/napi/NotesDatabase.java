/*
 * Stand-in for the host's native API database: gives its design note, whose items are those of
 * the [design] section of the database's descriptor (database.txt).
 */
package com.ibm.designer.domino.napi;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lotus.domino.Database;
import lotus.domino.NotesException;

public class NotesDatabase {

	/** getSpecialNoteID(0) names the design note; it is the only note opened here. */
	private static final int DESIGN_NOTE = 0;
	private static final int DESIGN_NOTE_ID = 0xFFFF0002;

	private final Database db;
	private boolean open;

	NotesDatabase(Database db) {
		this.db = db;
	}

	public void open() throws NotesAPIException {
		try {
			if (!db.isOpen()) {
				db.open();
			}
			open = true;
		} catch (NotesException e) {
			throw new NotesAPIException(e.text, e);
		}
	}

	public int getSpecialNoteID(int which) throws NotesAPIException {
		if (which != DESIGN_NOTE) {
			throw new NotesAPIException("No special note " + which, null);
		}
		return DESIGN_NOTE_ID;
	}

	/** The design note, with the items of the descriptor's [design] section. */
	public NotesNote openNote(int noteId, int flags) throws NotesAPIException {
		if (!open) {
			throw new NotesAPIException("The database is not open", null);
		}
		if (noteId != DESIGN_NOTE_ID) {
			throw new NotesAPIException("No note " + Integer.toHexString(noteId), null);
		}
		return new NotesNote(readDesign(new File(db.getFolder(), "database.txt")));
	}

	public void recycle() throws NotesAPIException {
	}

	/** The "Name: value" lines of the [design] section; repeated names give several values. */
	private static Map<String, String> readDesign(File file) throws NotesAPIException {
		List<String> lines;
		try {
			lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new NotesAPIException("Cannot read " + file + ": " + e, e);
		}
		Map<String, String> items = new LinkedHashMap<String, String>();
		boolean design = false;
		for (String line : lines) {
			String trimmed = line.trim();
			if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
				design = trimmed.equalsIgnoreCase("[design]");
			} else if (design && trimmed.length() > 0 && !trimmed.startsWith("#") && line.indexOf(':') > 0) {
				String name = line.substring(0, line.indexOf(':')).trim().toLowerCase();
				if (name.endsWith(")") && name.lastIndexOf(" (") > 0) {
					name = name.substring(0, name.lastIndexOf(" (")).trim();
				}
				String value = line.substring(line.indexOf(':') + 1);
				value = unescape(value.startsWith(" ") ? value.substring(1) : value);
				items.merge(name, value, (a, b) -> a + ";" + b);
			}
		}
		return items;
	}

	private static String unescape(String value) {
		return value.replace("\\\\", "\u0000").replace("\\n", "\n").replace("\\r", "\r").replace("\\t", "\t").replace('\u0000', '\\');
	}
}
