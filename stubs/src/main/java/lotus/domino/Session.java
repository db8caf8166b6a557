/*
 * Stand-in for the host's database session: the entry to the databases of the data folder (see
 * DataFolder for its layout).
 */
package lotus.domino;

import java.io.File;

public class Session {

	private final File dataDir;

	/** Plumbing: a session on the data folder named by the system property notes.data.dir. */
	public Session() {
		dataDir = DataFolder.dataDir();
		new File(dataDir, DataFolder.LOCAL).mkdirs();
	}

	/**
	 * A handle on the database, opened when it can be; ("", "") gives an unopened handle for
	 * openWithFailover.
	 */
	public Database getDatabase(String server, String file) throws NotesException {
		Database db = new Database(this, server, file);
		if (db.getFilePath().length() > 0) {
			try {
				db.open();
			} catch (NotesException e) {
				// left unopened: the caller tests isOpen
			}
		}
		return db;
	}

	/** The databases of a server; "" is this machine. */
	public DbDirectory getDbDirectory(String server) throws NotesException {
		return new DbDirectory(this, server);
	}

	/** The folder of a server; a differently cased existing folder is taken for the same server. */
	File serverFolder(String server) {
		String name = DataFolder.folderName(server);
		File dir = new File(dataDir, name);
		if (!dir.exists()) {
			String[] names = dataDir.list();
			if (names != null) {
				for (String other : names) {
					if (other.equalsIgnoreCase(name)) {
						return new File(dataDir, other);
					}
				}
			}
		}
		return dir;
	}
}
