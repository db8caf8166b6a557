/*
 * Handles database-replication events. It schedules a RecurringToolsUpdateJob, with the widget
 * update progress turned off, only when the replicated path matches the catalog database name for
 * that server.
 */
package com.ibm.notes.toolbox.admin.jobs;

import com.ibm.notes.toolbox.admin.Activator;
import com.ibm.notes.toolbox.admin.utils.NotesCatalogUtils;
import com.ibm.workplace.notes.dbhandler.IDbLifecycleListener;

import java.net.URI;
import java.util.logging.Level;

import org.eclipse.core.runtime.jobs.Job;

public class ReplicationListener implements IDbLifecycleListener {

	public void dbReplicated(URI uri, String server, String replicaPath) {
		
		if (Activator.logger.isLoggable(Level.FINEST))
			Activator.logger.finest("Replication Event just finished:" +
					uri + " " + server + " " + replicaPath);
		
		// Make sure the database replicated was actually the one we're interested in.
		String correctReplicaPath = NotesCatalogUtils.getCatalogDatabaseName(server);
		// Backslashes in the path become forward slashes before the comparison, so
		// "apps\catalog.nsf" matches "apps/catalog.nsf".
		if (correctReplicaPath.equals(replicaPath.replaceAll("\\\\", "/"))) {
			// Replication complete. Update toolbox info
			System.setProperty("showWidgetsUpdateProgress", "false");
			Job rJob = new RecurringToolsUpdateJob();
			rJob.schedule();
		}
		
	}

}
