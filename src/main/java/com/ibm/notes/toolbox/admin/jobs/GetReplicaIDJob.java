/*
 * Opens the catalog database, records its replica ID and the server name it reports, and adds the
 * database to the Notes desktop. The applyLocalPreferences flag chosen at construction is passed
 * to both the server lookup and the database open. Results are read through the getters after the
 * job finishes, and they stay null if the database was not opened.
 */
package com.ibm.notes.toolbox.admin.jobs;

import com.ibm.notes.java.api.util.NotesSessionJob;
import com.ibm.notes.toolbox.admin.Activator;
import com.ibm.notes.toolbox.admin.utils.NotesCatalogUtils;
import com.ibm.notes.toolbox.admin.utils.NotesUtil;

import java.util.logging.Level;

import lotus.domino.Database;
import lotus.domino.NotesException;
import lotus.domino.Session;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Retrieves the Replica ID for a database
 * 
 */
public class GetReplicaIDJob extends NotesSessionJob {

	private static final String TITLE = Activator.getResourceString("get.replica.id.job"); //$NON-NLS-1$
	private String replicaID = null;
	private String resultServerName = null;
    /**
     * false when built with the no-argument constructor.
     */
    private boolean applyLocalPreferences;
	
	public GetReplicaIDJob(boolean applyLocalPreferences) {
		super(TITLE);
        this.applyLocalPreferences = applyLocalPreferences;
	}
    
	public GetReplicaIDJob() {
		this(false);
	}

    @Override
    public boolean shouldRun() {
    	
    	return super.shouldRun();
    }
	
	protected IStatus runInNotesThread(Session session, IProgressMonitor monitor) throws NotesException {

		final String server = NotesCatalogUtils.getCatalogServerName(applyLocalPreferences);
		final String database = NotesCatalogUtils.getCatalogDatabaseName(server);
		// Built before the try so the catch can put them in the failure message.
		final String[] msgArgs = {server, database};

		Database db = null;
		
		try {

			db = NotesCatalogUtils.OpenCatalogDatabase(session, applyLocalPreferences, true);
			if(db != null && db.isOpen()) {
				replicaID = db.getReplicaID();
				// The server name is read from the opened database rather than reusing the
				// computed one, and the desktop entry pairs it with the database name computed
				// from the preferred server.
				resultServerName = db.getServer();
				if((resultServerName != null) && (database != null)) {
					NotesUtil.addDbToDesktop(resultServerName, database);
				}
			}
			
			// OK_STATUS is returned even when the database did not open; that case shows as a null
			// replica ID.
			return Status.OK_STATUS;
		} catch (NotesException e) {
			Activator.logger.log(Level.SEVERE, "", e); //$NON-NLS-1$
			return new Status(IStatus.OK, "com.ibm.notes.toolbox.admin", -1, Activator.getResourceString("browse.dialog.err.message", msgArgs), null); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			if(db != null) {
				db.recycle();
			}
		}
		
	}
	
	public String getReplicaID() {
		return replicaID;
	}

	public String getResultServerName() {
		return resultServerName;
	}

}
