/*
 * Stand-in for the host's database directory: the databases of one server.
 */
package lotus.domino;

public class DbDirectory {

	private final Session session;
	private final String server;

	DbDirectory(Session session, String server) {
		this.session = session;
		this.server = server == null ? "" : server;
	}

	/** Opens the database; a missing one throws 4003, one without access 4060. */
	public Database openDatabase(String file) throws NotesException {
		Database db = new Database(session, server, file);
		db.open();
		return db;
	}

	public void recycle() throws NotesException {
	}
}
