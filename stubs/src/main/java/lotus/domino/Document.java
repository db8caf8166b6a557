/*
 * Stand-in for the host's document: named items of text, number, date or rich text values, kept in
 * docs/<UNID>.txt of its database, with its attached files in docs/<UNID>/.
 */
package lotus.domino;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class Document {

	private static final List<String> TYPES = List.of("text", "number", "date", "richtext");

	/** An item: its name as written, its type and its values (String, Double or DateTime). */
	static final class Item {
		final String name;
		final String type;
		final List<Object> values = new ArrayList<Object>();

		Item(String name, String type) {
			this.name = name;
			this.type = type;
		}
	}

	private Database db;
	private File file;
	private String unid;
	private long modified;
	private final Map<String, Item> items = new LinkedHashMap<String, Item>();
	/** Files embedded since the last save, by attachment name. */
	private final Map<String, byte[]> attachments = new LinkedHashMap<String, byte[]>();

	/** Plumbing: a new document of no database, with a fresh universal id; save stores it. */
	public Document() {
		unid = DataFolder.newUnid();
		modified = System.currentTimeMillis();
	}

	private Document(Database db, File file) {
		this.db = db;
		this.file = file;
	}

	/** The values of the item; empty when there is no such item. */
	public Vector<Object> getItemValue(String name) throws NotesException {
		Item item = items.get(key(name));
		return item == null ? new Vector<Object>() : new Vector<Object>(item.values);
	}

	/** The first value of a text item; "" when there is none. */
	public String getItemValueString(String name) throws NotesException {
		Item item = items.get(key(name));
		if (item == null || item.values.isEmpty() || !(item.values.get(0) instanceof String)) {
			return "";
		}
		return (String) item.values.get(0);
	}

	/** The values of a date item; empty when there is no such item, an error when it holds no dates. */
	public Vector<DateTime> getItemValueDateTimeArray(String name) throws NotesException {
		Item item = items.get(key(name));
		if (item == null) {
			return new Vector<DateTime>();
		}
		if (!item.type.equals("date")) {
			throw new NotesException(DataFolder.ERR_GENERAL, "No date item " + name + " in document " + unid);
		}
		Vector<DateTime> dates = new Vector<DateTime>();
		for (Object value : item.values) {
			dates.add((DateTime) value);
		}
		return dates;
	}

	/** Sets the item to the value: a String, Number, DateTime or Date, or a Vector of these. */
	public void replaceItemValue(String name, Object value) throws NotesException {
		items.put(key(name), item(name, value));
	}

	/** Adds the value to the item, which is created when missing. */
	public void appendItemValue(String name, Object value) throws NotesException {
		Item added = item(name, value);
		Item item = items.get(key(name));
		if (item == null) {
			items.put(key(name), added);
		} else if (item.type.equals(added.type) || added.values.isEmpty()) {
			item.values.addAll(added.values);
		} else if (item.values.isEmpty()) {
			items.put(key(name), added);
		} else {
			throw new NotesException(DataFolder.ERR_GENERAL, "Item " + name + " holds " + item.type + ", not " + added.type);
		}
	}

	/** A new rich text item whose values are the names of the files embedded in it. */
	public RichTextItem createRichTextItem(String name) throws NotesException {
		Item item = new Item(name, "richtext");
		items.put(key(name), item);
		return new RichTextItem(this, item);
	}

	/**
	 * notes://server/__<replica id>.nsf/0/<UNID>?OpenDocument, the server abbreviated with "/"
	 * written as "@" ("" for this machine); "" for a document of no database.
	 */
	public String getNotesURL() throws NotesException {
		if (db == null) {
			return "";
		}
		String host = DataFolder.abbreviate(db.getServer()).replace('/', '@');
		try {
			return new URI("notes", host, "/__" + db.getReplicaID() + ".nsf/0/" + unid, "OpenDocument", null).toString();
		} catch (URISyntaxException e) {
			throw new NotesException(DataFolder.ERR_GENERAL, "No URL for server " + host + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Plumbing: stores the document in the database as docs/<UNID>.txt, with its attached files in
	 * docs/<UNID>/, and marks it modified now.
	 */
	public void save(Database target) throws NotesException {
		target.content();
		File docs = target.docsFolder();
		File attachDir = new File(docs, unid);
		if (file != null) {
			File from = attachmentFolder(file);
			if (from.isDirectory() && !DataFolder.sameFile(from, attachDir)) {
				DataFolder.copyTree(from, attachDir);
			}
		}
		for (Map.Entry<String, byte[]> attachment : attachments.entrySet()) {
			File out = new File(attachDir, attachment.getKey());
			try {
				Files.createDirectories(attachDir.toPath());
				Files.write(out.toPath(), attachment.getValue());
			} catch (IOException e) {
				throw new NotesException(DataFolder.ERR_GENERAL, "Cannot write " + out + ": " + e, e);
			}
		}
		modified = System.currentTimeMillis();
		File out = new File(docs, unid + DataFolder.DOC_SUFFIX);
		DataFolder.write(out, text());
		db = target;
		file = out;
		attachments.clear();
	}

	public void recycle() throws NotesException {
	}

	String unid() {
		return unid;
	}

	long modified() {
		return modified;
	}

	/** Adds a file to a rich text item of this document; it is written on save. */
	void attach(Item item, String name, byte[] data) {
		attachments.put(name, data);
		item.values.add(name);
	}

	/** Copies this document's file and attached files, unchanged, into the other database. */
	void copyFileTo(Database target) throws NotesException {
		File docs = target.docsFolder();
		DataFolder.copyFile(file, new File(docs, unid + DataFolder.DOC_SUFFIX));
		File attachTo = new File(docs, unid);
		DataFolder.deleteTree(attachTo);
		File from = attachmentFolder(file);
		if (from.isDirectory()) {
			DataFolder.copyTree(from, attachTo);
		}
	}

	/** Reads a document file; 4005 when it cannot be read or parsed. */
	static Document read(Database db, File file) throws NotesException {
		Document doc = new Document(db, file);
		String stem = file.getName().substring(0, file.getName().length() - DataFolder.DOC_SUFFIX.length());
		doc.unid = stem.toUpperCase(Locale.ROOT);
		doc.modified = file.lastModified();
		for (Map.Entry<String, List<DataFolder.Line>> section : DataFolder.read(file).entrySet()) {
			boolean header = section.getKey().equals("document");
			if (!header && !section.getKey().equals("items")) {
				throw DataFolder.damaged(file, "unknown section [" + section.getKey() + "]");
			}
			for (DataFolder.Line line : section.getValue()) {
				String where = "line " + line.number + ": ";
				if (line.value == null) {
					throw DataFolder.damaged(file, where + "no colon");
				}
				try {
					if (header && line.name.equalsIgnoreCase("UNID")) {
						if (!line.value.trim().equalsIgnoreCase(stem)) {
							throw DataFolder.damaged(file, where + "the UNID is not the file's name");
						}
					} else if (header && line.name.equalsIgnoreCase("Modified")) {
						doc.modified = DataFolder.parseDate(line.value).getTime();
					} else if (!header) {
						if (!TYPES.contains(line.type)) {
							throw DataFolder.damaged(file, where + "unknown type " + line.type);
						}
						Item item = doc.items.computeIfAbsent(key(line.name), k -> new Item(line.name, line.type));
						if (!item.type.equals(line.type)) {
							throw DataFolder.damaged(file, where + line.name + " holds " + item.type + " values");
						}
						item.values.add(line.type.equals("number") ? Double.valueOf(line.value.trim())
								: line.type.equals("date") ? new DateTime(DataFolder.parseDate(line.value)) : line.value);
					}
				} catch (RuntimeException e) {
					throw DataFolder.damaged(file, where + e.getMessage());
				}
			}
		}
		return doc;
	}

	private String text() {
		StringBuilder s = new StringBuilder("# Document\n[document]\n");
		s.append(DataFolder.line("UNID", null, unid));
		s.append(DataFolder.line("Modified", null, DataFolder.formatDate(new Date(modified))));
		s.append("\n[items]\n");
		for (Item item : items.values()) {
			if (item.values.isEmpty()) {
				s.append(DataFolder.line(item.name, null, ""));
			}
			for (Object value : item.values) {
				String text;
				if (value instanceof Double) {
					double d = (Double) value;
					text = d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d);
				} else if (value instanceof DateTime) {
					text = DataFolder.formatDate(((DateTime) value).toJavaDate());
				} else {
					text = String.valueOf(value);
				}
				s.append(DataFolder.line(item.name, item.type, text));
			}
		}
		return s.toString();
	}

	private static Item item(String name, Object value) throws NotesException {
		Collection<?> values = value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value);
		Item item = null;
		for (Object v : values) {
			String type;
			Object stored = v;
			if (v instanceof String) {
				type = "text";
			} else if (v instanceof Number) {
				type = "number";
				stored = ((Number) v).doubleValue();
			} else if (v instanceof DateTime) {
				type = "date";
			} else if (v instanceof Date) {
				type = "date";
				stored = new DateTime((Date) v);
			} else {
				throw new NotesException(DataFolder.ERR_GENERAL, "Unsupported value for item " + name + ": " + v);
			}
			if (item == null) {
				item = new Item(name, type);
			} else if (!item.type.equals(type)) {
				throw new NotesException(DataFolder.ERR_GENERAL, "Mixed values for item " + name);
			}
			item.values.add(stored);
		}
		return item != null ? item : new Item(name, "text");
	}

	private static File attachmentFolder(File docFile) {
		String name = docFile.getName();
		return new File(docFile.getParentFile(), name.substring(0, name.length() - DataFolder.DOC_SUFFIX.length()));
	}

	private static String key(String name) {
		return name == null ? "" : name.toLowerCase(Locale.ROOT);
	}
}
