/*
 * Stand-in for the host's rich text item: here it holds only the files attached to it.
 */
package lotus.domino;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class RichTextItem {

	/** The only kind of embedding offered: the file is attached (copied) to the document. */
	private static final int EMBED_ATTACHMENT = 1454;

	private final Document doc;
	private final Document.Item item;

	RichTextItem(Document doc, Document.Item item) {
		this.doc = doc;
		this.item = item;
	}

	/**
	 * Attaches a copy of the file at source under the name (the file's own name when null or
	 * empty); it is written to the database when the document is saved.
	 */
	public void embedObject(int type, String className, String source, String name) throws NotesException {
		if (type != EMBED_ATTACHMENT) {
			throw new NotesException(DataFolder.ERR_GENERAL, "Only attachments (1454) can be embedded, not " + type);
		}
		File file = new File(source);
		String attachName = new File(name == null || name.length() == 0 ? file.getName() : name).getName();
		try {
			doc.attach(item, attachName, Files.readAllBytes(file.toPath()));
		} catch (IOException e) {
			throw new NotesException(DataFolder.ERR_GENERAL, "Cannot attach " + source + ": " + e, e);
		}
	}

	public void recycle() throws NotesException {
	}
}
