/*
 * Stand-in for the host's database: a folder of the data folder holding a descriptor
 * (database.txt), one text file per document (docs/) and its XPage forms (xpages/).
 */
package lotus.domino;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class Database {

	private final Session session;
	private String server;
	private String filePath;
	private boolean open;
	private Replication replication;

	Database(Session session, String server, String file) {
		this.session = session;
		this.server = server == null ? "" : server;
		this.filePath = DataFolder.normalizePath(file);
	}

	public boolean isOpen() throws NotesException {
		return open;
	}

	/** Opens the database: 4003 when it does not exist, 4060 when its descriptor denies access. */
	public boolean open() throws NotesException {
		File folder = getFolder();
		if (filePath.length() == 0 || !folder.exists()) {
			throw new NotesException(DataFolder.ERR_NO_DATABASE, "File does not exist: " + where());
		}
		if ("none".equalsIgnoreCase(header("Access"))) {
			throw new NotesException(DataFolder.ERR_NO_ACCESS, "You are not authorized to access " + where());
		}
		open = true;
		return true;
	}

	/** Opens the database on the server; there are no clusters, so no other server is tried. */
	public boolean openWithFailover(String server, String file) throws NotesException {
		this.server = server == null ? "" : server;
		this.filePath = DataFolder.normalizePath(file);
		this.open = false;
		this.replication = null;
		return open();
	}

	/**
	 * The replica id as written in the descriptor, read leniently so that it is known even when the
	 * rest of the descriptor is damaged; null when it cannot be read at all.
	 */
	public String getReplicaID() throws NotesException {
		String id = header("ReplicaID");
		return id == null ? null : id.toUpperCase(Locale.ROOT);
	}

	/** The server name as given; "" for this machine. */
	public String getServer() throws NotesException {
		return server;
	}

	public String getFilePath() throws NotesException {
		return filePath;
	}

	public String getFileName() throws NotesException {
		return filePath.substring(filePath.lastIndexOf('/') + 1);
	}

	/** Plumbing: the folder of this database (which need not exist). */
	public File getFolder() {
		return new File(session.serverFolder(server), filePath);
	}

	/** The view of that name (case is ignored); null when the design has no such view. */
	public View getView(String name) throws NotesException {
		for (String view : content().views) {
			if (view.equalsIgnoreCase(name == null ? "" : name.trim())) {
				return new View(this);
			}
		}
		return null;
	}

	/** The document with that universal id; 4091 when there is none. */
	public Document getDocumentByUNID(String unid) throws NotesException {
		content();
		String id = unid == null ? "" : unid.trim().toUpperCase(Locale.ROOT);
		File file = new File(docsFolder(), id + DataFolder.DOC_SUFFIX);
		if (id.length() == 0 || id.contains("/") || !file.isFile()) {
			throw new NotesException(DataFolder.ERR_NO_DOCUMENT, "Invalid universal id " + unid + " in " + where());
		}
		return Document.read(this, file);
	}

	/**
	 * Copies this database, with the same replica id, to the file on the server (created for this
	 * machine when missing). The copy's replication is enabled with the default priority.
	 */
	public Database createReplica(String server, String file) throws NotesException {
		Descriptor descriptor = content();
		Database copy = new Database(session, server, file);
		File target = copy.getFolder();
		File serverDir = session.serverFolder(copy.server);
		if (!serverDir.isDirectory() && DataFolder.abbreviate(copy.server).length() > 0) {
			throw new NotesException(DataFolder.ERR_NO_DATABASE, "Server " + copy.server + " not found");
		}
		if (copy.filePath.length() == 0 || target.exists()) {
			throw new NotesException(DataFolder.ERR_GENERAL, "Database " + copy.where() + " already exists");
		}
		if (target.toPath().toAbsolutePath().startsWith(getFolder().toPath().toAbsolutePath())) {
			throw new NotesException(DataFolder.ERR_GENERAL, "Cannot create a replica inside " + where());
		}
		DataFolder.copyTree(getFolder(), target);
		descriptor.disabled = false;
		descriptor.priority = null;
		descriptor.write(new File(target, DataFolder.DESCRIPTOR));
		copy.open();
		return copy;
	}

	/** The replication settings of this handle; save() writes them to the descriptor. */
	public Replication getReplicationInfo() throws NotesException {
		Descriptor descriptor = content();
		if (replication == null) {
			replication = new Replication(this, descriptor.disabled, descriptor.priority);
		}
		return replication;
	}

	/**
	 * Brings this replica and the one with the same replica id on the server (the same file path
	 * first, else any) into step: a document missing on one side is copied there, one on both sides
	 * is replaced by the one modified last. False when replication is disabled or there is no
	 * replica on that server.
	 */
	public boolean replicate(String server) throws NotesException {
		Descriptor mine = content();
		boolean disabled = replication != null ? replication.isDisabled() : mine.disabled;
		if (disabled) {
			return false;
		}
		Database other = findReplica(server, mine.replicaId);
		if (other == null) {
			return false;
		}
		if (DataFolder.sameFile(other.getFolder(), getFolder())) {
			return true;
		}
		other.content();
		Map<String, Document> here = byUnid(documents());
		Map<String, Document> there = byUnid(other.documents());
		for (Document doc : here.values()) {
			Document match = there.get(doc.unid());
			if (match == null || doc.modified() > match.modified()) {
				doc.copyFileTo(other);
			}
		}
		for (Document doc : there.values()) {
			Document match = here.get(doc.unid());
			if (match == null || doc.modified() > match.modified()) {
				doc.copyFileTo(this);
			}
		}
		return true;
	}

	public void recycle() throws NotesException {
	}

	private Database findReplica(String server, String replicaId) throws NotesException {
		Database same = new Database(session, server, filePath);
		if (same.getFolder().exists() && replicaId.equalsIgnoreCase(String.valueOf(same.getReplicaID()))) {
			return same;
		}
		File serverDir = session.serverFolder(server);
		for (String path : DataFolder.databases(serverDir)) {
			Database candidate = new Database(session, server, path);
			if (!DataFolder.sameFile(candidate.getFolder(), getFolder())
					&& replicaId.equalsIgnoreCase(String.valueOf(candidate.getReplicaID()))) {
				return candidate;
			}
		}
		return null;
	}

	private static Map<String, Document> byUnid(List<Document> docs) {
		Map<String, Document> map = new LinkedHashMap<String, Document>();
		for (Document doc : docs) {
			map.put(doc.unid(), doc);
		}
		return map;
	}

	/** All documents of the database, read from docs/; 4005 when one cannot be read. */
	List<Document> documents() throws NotesException {
		content();
		List<Document> docs = new ArrayList<Document>();
		File[] files = docsFolder().listFiles((dir, name) -> name.endsWith(DataFolder.DOC_SUFFIX) && !name.startsWith("."));
		if (files != null) {
			Map<String, File> sorted = new TreeMap<String, File>();
			for (File file : files) {
				sorted.put(file.getName(), file);
			}
			for (File file : sorted.values()) {
				docs.add(Document.read(this, file));
			}
		}
		return docs;
	}

	File docsFolder() {
		return new File(getFolder(), DataFolder.DOCS);
	}

	/** Opens the database when needed and reads its descriptor: 4005 when it cannot, 4060 without access. */
	Descriptor content() throws NotesException {
		if (!open) {
			open();
		}
		Descriptor descriptor = Descriptor.read(new File(getFolder(), DataFolder.DESCRIPTOR));
		if ("none".equalsIgnoreCase(descriptor.access)) {
			throw new NotesException(DataFolder.ERR_NO_ACCESS, "You are not authorized to access " + where());
		}
		return descriptor;
	}

	String where() {
		return (DataFolder.abbreviate(server).length() == 0 ? "Local" : server) + "!!" + filePath;
	}

	/** A value of the [database] section, read line by line without checking the rest of the file. */
	private String header(String key) {
		File file = new File(getFolder(), DataFolder.DESCRIPTOR);
		try {
			if (file.isFile()) {
				for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
					int colon = line.indexOf(':');
					if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(key)) {
						return line.substring(colon + 1).trim();
					}
				}
			}
		} catch (IOException | RuntimeException e) {
			// unreadable: the full read reports it as 4005
		}
		return null;
	}

	/** The contents of database.txt. */
	static final class Descriptor {
		String replicaId;
		String title = "";
		String access;
		boolean disabled;
		Integer priority;
		final Map<String, List<String>> design = new LinkedHashMap<String, List<String>>();
		final List<String> views = new ArrayList<String>();

		static Descriptor read(File file) throws NotesException {
			Descriptor d = new Descriptor();
			for (Map.Entry<String, List<DataFolder.Line>> section : DataFolder.read(file).entrySet()) {
				for (DataFolder.Line line : section.getValue()) {
					String where = "line " + line.number + ": ";
					if (section.getKey().equals("views")) {
						if (line.value != null) {
							throw DataFolder.damaged(file, where + "a view name holds no colon");
						}
						d.views.add(line.name);
						continue;
					}
					if (line.value == null) {
						throw DataFolder.damaged(file, where + "no colon");
					}
					String key = line.name.toLowerCase(Locale.ROOT);
					String value = line.value.trim();
					switch (section.getKey()) {
					case "database":
						if (key.equals("replicaid")) {
							d.replicaId = value.toUpperCase(Locale.ROOT);
						} else if (key.equals("title")) {
							d.title = line.value;
						} else if (key.equals("access")) {
							d.access = value;
						}
						break;
					case "replication":
						if (key.equals("disabled")) {
							if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
								throw DataFolder.damaged(file, where + "Disabled is not true or false");
							}
							d.disabled = Boolean.parseBoolean(value);
						} else if (key.equals("priority")) {
							try {
								d.priority = Integer.valueOf(value);
							} catch (NumberFormatException e) {
								throw DataFolder.damaged(file, where + "Priority is not a number");
							}
						}
						break;
					case "design":
						d.design.computeIfAbsent(line.name, n -> new ArrayList<String>()).add(line.value);
						break;
					default:
						throw DataFolder.damaged(file, where + "unknown section [" + section.getKey() + "]");
					}
				}
			}
			if (d.replicaId == null || !d.replicaId.matches("[0-9A-F]{16}")) {
				throw DataFolder.damaged(file, "ReplicaID is missing or not 16 hex digits");
			}
			return d;
		}

		void write(File file) throws NotesException {
			StringBuilder s = new StringBuilder("# Database descriptor\n[database]\n");
			s.append(DataFolder.line("ReplicaID", null, replicaId));
			s.append(DataFolder.line("Title", null, title));
			if (access != null) {
				s.append(DataFolder.line("Access", null, access));
			}
			s.append("\n[replication]\n").append(DataFolder.line("Disabled", null, String.valueOf(disabled)));
			if (priority != null) {
				s.append(DataFolder.line("Priority", null, String.valueOf(priority)));
			}
			s.append("\n[design]\n");
			for (Map.Entry<String, List<String>> item : design.entrySet()) {
				for (String value : item.getValue()) {
					s.append(DataFolder.line(item.getKey(), null, value));
				}
			}
			s.append("\n[views]\n");
			for (String view : views) {
				s.append(view).append('\n');
			}
			DataFolder.write(file, s.toString());
		}
	}
}
