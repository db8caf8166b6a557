package com.ibm.notes.toolbox.admin.jobs;

import com.ibm.notes.java.api.util.NotesSessionJob;
import com.ibm.notes.toolbox.admin.Activator;
import com.ibm.notes.toolbox.admin.utils.NotesCatalogUtils;

import java.util.logging.Level;

import lotus.domino.Database;
import lotus.domino.NotesException;
import lotus.domino.Session;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Job to see if the URL is from the catalog
 */
public class IsURLFromCatalogJob extends NotesSessionJob {

	/**
	 * Resolved once, when the class loads, and shared by every instance as the job title.
	 */
	private static final String TITLE = Activator.getResourceString("test.url.from.catalog.job");
	private String url = null;

	private boolean isFromCatalog = false;

	public IsURLFromCatalogJob(String url) {
		super(TITLE);
		this.url = url;
	}

	@Override
	protected IStatus runInNotesThread(Session session, IProgressMonitor monitor) throws NotesException {
		Database database = null;

		try {
			database = NotesCatalogUtils.OpenCatalogDatabase(session);
			if (database != null && database.isOpen()) {
				String replicaID = database.getReplicaID();
				
				// Matching the replica ID is a case-sensitive substring test on the URL as passed
				// in. Only the server/database fallback below ignores case.
				if (url.indexOf(replicaID) != -1) { // this url contains the replica id, which means it's
													// definitely from the local replica
					this.isFromCatalog = true;
				}
				else {
					// test if the passed in url points to the catalog server and database
					String urlToTest = url.toLowerCase();
					String catalogServerName = NotesCatalogUtils.getCatalogServerName(false).toLowerCase();
	
					String databaseName = NotesCatalogUtils.getCatalogDatabaseName(catalogServerName).toLowerCase();
	
					// Both the server name and the database name must appear somewhere in the
					// lowercased URL. Their order and position do not matter.
					if (urlToTest.indexOf(catalogServerName) != -1 && 
						urlToTest.indexOf(databaseName) != -1) { // this url points to the catalog.
						this.isFromCatalog = true;
					}
				}
			}
			
		} catch (NotesException e) {
			Activator.logger.log(Level.SEVERE, "", e); 
			isFromCatalog = false;
			String server = NotesCatalogUtils.getCatalogServerName(false);
			String[] values = new String[] {server, NotesCatalogUtils.getCatalogDatabaseName(server)};
			// The severity stays OK, but the code is -1. Callers that check for a negative code
			// see this as a failure, and getIsFromCatalog() reports false.
			return new Status(IStatus.OK, "com.ibm.notes.toolbox.admin", -1, Activator.getResourceString("err.getting.replica.id", values), null); //$NON-NLS-1$
		} finally {
			
			// Runs on every path, including the early return above, so the native database handle
			// is always released.
			if (database != null)
				database.recycle();
		}
		
		return Status.OK_STATUS;
	}
	
	public boolean getIsFromCatalog() {
		return isFromCatalog;
	}

}
