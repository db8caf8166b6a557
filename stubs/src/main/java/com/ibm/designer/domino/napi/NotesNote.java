/*
 * Stand-in for the host's native API note: the items of a database's design note.
 */
package com.ibm.designer.domino.napi;

import java.util.Map;

public class NotesNote {

	private final Map<String, String> items;

	NotesNote(Map<String, String> items) {
		this.items = items;
	}

	/** The item's value, several values joined by ";"; "" when there is no such item. */
	public String getItemValueAsString(String name) throws NotesAPIException {
		String value = items.get(name == null ? "" : name.toLowerCase());
		return value == null ? "" : value;
	}

	public void recycle() throws NotesAPIException {
	}
}
