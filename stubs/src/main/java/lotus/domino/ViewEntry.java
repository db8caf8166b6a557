/*
 * Stand-in for the host's view entry: a category, or a document under a category.
 */
package lotus.domino;

import java.util.Vector;

public class ViewEntry {

	private final String category;
	private final Document doc;

	ViewEntry(String category, Document doc) {
		this.category = category;
		this.doc = doc;
	}

	public boolean isCategory() throws NotesException {
		return doc == null;
	}

	/** Column 0 is the category; a document entry has its Title in column 1. */
	public Vector<Object> getColumnValues() throws NotesException {
		Vector<Object> columns = new Vector<Object>();
		columns.add(category);
		if (doc != null) {
			columns.add(doc.getItemValueString("Title"));
		}
		return columns;
	}

	/** The document; null for a category entry. */
	public Document getDocument() throws NotesException {
		return doc;
	}
}
