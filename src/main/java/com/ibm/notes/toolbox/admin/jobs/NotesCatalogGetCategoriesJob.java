package com.ibm.notes.toolbox.admin.jobs;

import com.ibm.notes.toolbox.admin.Activator;
import com.ibm.rcp.toolbox.admin.CatalogManager;
import com.ibm.rcp.toolbox.admin.GetCatalogCategoriesJob;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Gets the catalog categories, making sure a local replica of the catalog exists first
 */
@SuppressWarnings("unchecked")
public class NotesCatalogGetCategoriesJob extends GetCatalogCategoriesJob {
	// overrides the GetCatalogCategoriesJob class to provide notes specific information (for
	// example replica's are important so this will create a replica in the run method)
	List categories = new ArrayList();
	/**
	 * Stays false unless the categories are fetched successfully against a replica that already
	 * existed.
	 */
	boolean shouldRunUpdate = false;
	Display d = null;
	Shell su = null;
	String jobName = null;

	public NotesCatalogGetCategoriesJob(String name) {
		super(name);

		jobName = name;
	}
	
	/**
	 * Categories are fetched only when the view-name preference is non-empty and local replicas
	 * are enabled. Otherwise this returns OK with an empty list; an unexpected exception gives an
	 * error status.
	 */
	protected IStatus run(IProgressMonitor monitor) {
		try {
			monitor.beginTask(Activator
					.getResourceString("get.categories.main.task.name"), -1);

			IEclipsePreferences pref = CatalogManager.getProvider().getPreferences();
			String viewName = pref.get("toolbox.catalog.view.name",
					"ByCategory1.2");

			if (viewName != null && viewName.length() > 0) {
				try {
					if (pref.getBoolean("toolboxcreateLocalReplica", true)) {
						// make sure the local replica exists
						
						monitor.subTask(Activator.getResourceString("get.categories.subtask.replica"));					

						if (monitor.isCanceled()) {
							monitor.done();
							return Status.CANCEL_STATUS;
						}
						
						// The call returns a job. join() makes this job wait until the replica
						// check or creation is done.
						CreateLocalReplicaJob replicaJob = CreateReplicaManager
								.getCreateReplicaManager().checkAndCreateReplica(0,false, false,
										monitor);
						replicaJob.join();
						
						if (monitor.isCanceled()) {
							monitor.done();
							return Status.CANCEL_STATUS;
						}
						
						// A warning can arrive as OK severity with a negative code, so both are
						// tested. The shared CANCEL_STATUS is not returned here; that case goes on
						// to fetch the categories.
						if (replicaJob.getResult().getSeverity() != IStatus.OK
								|| replicaJob.getResult().getCode() < 0) {// check for warning status
							if (replicaJob.getResult() != Status.CANCEL_STATUS) {
								return replicaJob.getResult();
							}
						}

						// get the categories for the catalog tree
						GetListOfCategories catJob = new GetListOfCategories();
						catJob.setParentMonitor(monitor);
						
						monitor.subTask(Activator.getResourceString("get.categories.subtask.categories"));					
						if (monitor.isCanceled()) {
							catJob.cancel();
							monitor.done();
							return Status.CANCEL_STATUS;
						}
							
						catJob.schedule();
						catJob.join();
						
						if (monitor.isCanceled()) {
							monitor.done();
							return Status.CANCEL_STATUS;
						}
						
						
						IStatus catStatus = catJob.getResult();
						// This compares object identity. Any status other than the shared
						// OK_STATUS, even one with OK severity, is returned as a failure.
						if (catStatus != Status.OK_STATUS) {
							if (monitor.isCanceled()) {
								monitor.done();
								return Status.CANCEL_STATUS;
							}
							return catStatus;
							
						}
						else{
							if(replicaJob.replicaNeededToBeCreated())
							{
								// if the replica was created above by this job then we 
								// should not call to run the RecurringToolsUpdateJob
								shouldRunUpdate = false;
							}
							else{
								shouldRunUpdate = true;
							}
						}
						

						// Replaced only after a successful fetch. The early returns leave the
						// previous list in place.
						categories = catJob.getCategories();

					}
					
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
			monitor.done();
			return new Status(IStatus.ERROR, "com.ibm.notes.toolbox.admin", -1, e.getMessage(), e);
		}
		
		monitor.done();
		return Status.OK_STATUS;
	}
	
	public List getCategories(){
		return categories;
	}
	
	public boolean shouldRunUpdate(){
		return shouldRunUpdate;
	}
}
