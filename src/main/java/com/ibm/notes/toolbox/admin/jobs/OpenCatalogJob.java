package com.ibm.notes.toolbox.admin.jobs;

import com.ibm.notes.toolbox.admin.Activator;
import com.ibm.notes.toolbox.admin.utils.NotesUtil;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.progress.UIJob;

/**
 * Job to open the notes catalog
 */
public class OpenCatalogJob extends Job {
	/**
	 * Conflicts only with itself, so at most one OpenCatalogJob runs at a time. OpenCatalogViewJob
	 * uses its own rule instance and is not serialized against this one.
	 */
	public static final ISchedulingRule SCHEDULING_RULE = new ISchedulingRule() {

		public boolean contains(ISchedulingRule rule) {
			if (SCHEDULING_RULE == rule) {
				return true;
			}
			return false;
		}

		public boolean isConflicting(ISchedulingRule rule) {
			if (SCHEDULING_RULE == rule) {
				return true;
			}
			return false;
		}
	};
	
	private String server = null;
	private String dbName = null;

	public OpenCatalogJob(String name, String server, String dbName) {
		super(name);
		this.server = server;
		this.dbName = dbName;
		this.setRule(SCHEDULING_RULE);
	}


	
	@Override
	protected IStatus run(IProgressMonitor monitor) {


		     
				// get the replica for the catalog
		try{
			GetReplicaIDJob job = new GetReplicaIDJob();
			// Runs synchronously: join() holds this worker thread until the replica lookup
			// finishes.
			job.schedule();
			job.join();
			
			// A negative code counts as an error even when the severity is OK.
			if (job.getResult().getSeverity() != IStatus.OK || 
				job.getResult().getCode() < 0){
				// error
				showError(server, dbName);
			}
			else{
				String replicaID = job.getReplicaID();
		    	if(replicaID != null){
		    		// open the right catalog, if the replicaID is null then the catalog hasn't been set so create error messages
		    		String serverName = job.getResultServerName();

		    		// Opens the server name that the lookup resolved. The server passed to the
		    		// constructor is used only in the error message.
		    		NotesUtil.openUrl(serverName, dbName, "");
		    	}
		    	else{
		    		// no replica ID was found, which means that something is wrong with the catalog
		            // the server name that user set up might not be correct
		    		showError(server, dbName);
		    	}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
  	
	
		
		// Always returns OK. Failures are reported through the dialog or the stack trace.
		return Status.OK_STATUS;
	}	
	
	/**
	 * The dialog must be built on the UI thread, so it is scheduled as a UIJob. This job does not
	 * wait for it.
	 */
	private void showError(final String jobServer, final String dbName){

		UIJob showError = new UIJob(Activator.getResourceString("browse.job"))
		{
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				
				String buttonLabels[] = { Activator.getResourceString("ok.button") };
				String values[] = { jobServer, dbName};
				MessageDialog errorDialog = new MessageDialog( Display.getDefault().getActiveShell(),
						 Activator.getResourceString("browse.dialog.err.title"), null,
						 Activator.getResourceString("browse.dialog.err.message",values),
                         MessageDialog.ERROR, 
						 buttonLabels, 0);
				
				errorDialog.open();
				return Status.OK_STATUS;
			}
			
		};
		showError.schedule();
	}

}
