/*
 * Replicates the catalog database opened on the local server with the remote catalog from
 * NotesCatalogUtils. It then decides whether the finally block should schedule a
 * RecurringToolsUpdateJob. shouldRun() skips replication when the always-use-local preference is
 * set, when local replicas are turned off, or when the catalog server or database name is empty. A
 * NotesException with id 4005 clears the local-catalog record and asks CreateReplicaManager to
 * check the replica again and create it if needed.
 */
package com.ibm.notes.toolbox.admin.jobs;

import com.ibm.notes.java.api.util.NotesSessionJob;
import com.ibm.notes.toolbox.admin.Activator;
import com.ibm.notes.toolbox.admin.utils.NotesCatalogUtils;
import com.ibm.rcp.toolbox.admin.CatalogManager;
import com.ibm.rcp.toolbox.internal.management.FragmentManagement;
import com.ibm.workplace.notes.dbhandler.internal.DbLifecycleService;

import java.util.logging.Level;

import lotus.domino.Database;
import lotus.domino.DbDirectory;
import lotus.domino.NotesException;
import lotus.domino.Replication;
import lotus.domino.Session;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.ui.PlatformUI;

/**
 * Job that replicates the local catalog replica with the catalog server
 */
public class ReplicateJob extends NotesSessionJob {

	private static final String TITLE = Activator.getResourceString("create.replica.job");
	private static final String LOCAL_SERVER = "";

	public ReplicateJob() {
		super(TITLE);
	}

	@Override
	protected IStatus runInNotesThread(Session session, IProgressMonitor monitor) throws NotesException {

		Database db = null;
		Database remoteDB = null;
		DbDirectory dbDirectory = null;
		Replication rep = null;
		// Starts true, so any path that never clears it schedules the update job in finally. This
		// includes a local database that opens as null, or a remote catalog that is null or not
		// open.
		boolean needToRunUpdateJob = true;
		
		try {

			dbDirectory = session.getDbDirectory(LOCAL_SERVER);
			try{
				db = dbDirectory.openDatabase(NotesCatalogUtils.getCatalogDatabaseName(LOCAL_SERVER));				
			}
			catch(NotesException ne){
				// If the local catalog cannot be opened, the update job is not scheduled.
				needToRunUpdateJob = false;
			}
			
			if(db != null){
				
				remoteDB = NotesCatalogUtils.OpenCatalogDatabase(session, false, false);

				if (remoteDB != null && remoteDB.isOpen()) {

					FragmentManagement.checkManagedUrls();
					rep = db.getReplicationInfo();
					// The current disabled flag is saved and replication is turned on for this
					// call, so replicate() can run on a replica whose replication is disabled. The
					// flag is restored after a successful replicate.
					boolean originalRepDisabled = rep.isDisabled();
					rep.setDisabled(false);
					db.replicate(remoteDB.getServer());
					DbLifecycleService.getService().notifyReplicated(null, LOCAL_SERVER, NotesCatalogUtils.getCatalogDatabaseName(LOCAL_SERVER));
					// After a successful replication this job does not schedule the update job
					// itself.
					needToRunUpdateJob = false;
					rep.setDisabled(originalRepDisabled);
				}

			}						
			
		} catch (NotesException e) {
			Activator.logger.log(Level.WARNING, "", e); //$NON-NLS-1$
			// 4005: the local replica cannot be accessed
			if (e.id == 4005) {
				
				// if this error is an inaccessible database then something is wrong with our replica
				// we will create a new replica and run the update widgets job
				
				FragmentManagement.removeAllManagerUrls();
				// Both handles are needed here: remoteDB supplies the server name and db supplies
				// the replica ID used to clear the local-catalog record.
				if(remoteDB != null && db != null){
					needToRunUpdateJob = false;
					NotesCatalogUtils.clearHasLocalCatalogBeenCreated(remoteDB.getServer(), 
							NotesCatalogUtils.getCatalogDatabaseName(NotesCatalogUtils.getCatalogServerName(false)) , db.getReplicaID());
					
					// run the create replica manager...this will try to create a replica and only create a replica if it needs to be created
					CreateReplicaManager.getCreateReplicaManager().checkAndCreateReplica(0, false, false);					
				}
			} 
		}
		finally {
			
			// Each Notes object is recycled here even when replication failed; all are
			// null-checked because any open step may have been skipped.
			if (rep != null)
				rep.recycle();
						
			if (db != null)
				db.recycle();

			if (remoteDB != null)
				remoteDB.recycle();
			
			if (dbDirectory != null)
				dbDirectory.recycle();
			
			// This runs in finally, so the update job is also scheduled after a caught exception
			// if the flag is still true.
			if(needToRunUpdateJob){
				Job runUpdate = new RecurringToolsUpdateJob();
				runUpdate.schedule();
			}
		}
		
		return Status.OK_STATUS;
	}
	
	@Override
	public boolean shouldRun() {

		if (!PlatformUI.isWorkbenchRunning() || Activator.getDefault() == null) {
			return false;
		}
		else {
			IEclipsePreferences ps = CatalogManager.getProvider()
					.getPreferences();

			boolean alwaysUseLocal = ps.getBoolean("always.use.local.replica",
					false);
			// With always.use.local.replica set, the update is scheduled at once and returning
			// false skips replication.
			if (alwaysUseLocal) {
				Job runUpdate = new RecurringToolsUpdateJob();
				runUpdate.schedule();
				return false;
			} else {
				String catalogServerName = NotesCatalogUtils
						.getCatalogServerName(false);
				String databaseName = NotesCatalogUtils
						.getCatalogDatabaseName(catalogServerName);
				boolean createLocalCatalog = ps.getBoolean("toolboxcreateLocalReplica", true);
				if (createLocalCatalog){
					// Replication runs only when both the catalog server name and the database
					// name are non-empty.
					if(catalogServerName.equals("") || databaseName.equals("") ){
						return false;
					}
					else return true;
				}
				return false;
			
			}
		}
	}
}
