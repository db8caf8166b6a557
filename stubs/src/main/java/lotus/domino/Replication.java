/*
 * Stand-in for the host's replication settings of a database: disabled and priority, written to
 * the [replication] section of its descriptor by save().
 */
package lotus.domino;

import java.io.File;

public class Replication {

	private final Database db;
	private boolean disabled;
	private Integer priority;

	Replication(Database db, boolean disabled, Integer priority) {
		this.db = db;
		this.disabled = disabled;
		this.priority = priority;
	}

	/** The setting of this handle: Database.replicate follows it even before it is saved. */
	public boolean isDisabled() throws NotesException {
		return disabled;
	}

	public void setDisabled(boolean disabled) throws NotesException {
		this.disabled = disabled;
	}

	public void setPriority(int priority) throws NotesException {
		this.priority = priority;
	}

	public void save() throws NotesException {
		Database.Descriptor descriptor = db.content();
		descriptor.disabled = disabled;
		descriptor.priority = priority;
		descriptor.write(new File(db.getFolder(), DataFolder.DESCRIPTOR));
	}

	public void recycle() throws NotesException {
	}
}
