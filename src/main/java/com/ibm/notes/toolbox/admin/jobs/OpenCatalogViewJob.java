package com.ibm.notes.toolbox.admin.jobs;

import com.ibm.notes.toolbox.admin.Activator;
import com.ibm.notes.toolbox.admin.utils.CatalogView;
import com.ibm.notes.toolbox.admin.utils.NotesUtil;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.progress.UIJob;

/**
 * Job to open the catalog view
 */
public class OpenCatalogViewJob extends UIJob {
	/**
	 * A separate instance from OpenCatalogJob.SCHEDULING_RULE, so the two jobs can run at the same
	 * time.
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
	private IWorkbenchPage page = null;

	public OpenCatalogViewJob(String name, String server, String dbName, IWorkbenchPage page) {
		super(name);
		this.server = server;
		this.dbName = dbName;
		this.page = page;
		this.setRule(SCHEDULING_RULE);
	}


	
	@Override
	public IStatus runInUIThread(IProgressMonitor monitor) {


		     
				// get the replica for the catalog
		try{
			// This runs in the UI thread, so until the replica lookup completes the UI thread
			// goes on dispatching events, woken when the lookup is done.
			GetReplicaIDJob job = new GetReplicaIDJob();
			final Display display = Display.getCurrent();
			job.addJobChangeListener(new JobChangeAdapter() {
				public void done(IJobChangeEvent event) {
					display.wake();
				}
			});
			job.schedule();
			while (job.getResult() == null) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
			
			// Success requires OK severity and a non-negative code. Anything else shows the error
			// dialog.
			if (job.getResult().getSeverity() == IStatus.OK &&
				job.getResult().getCode() >= 0){
				String replicaID = job.getReplicaID();				
		    	if(replicaID != null){
		    		// open the right catalog, if the replicaID is null then the catalog hasn't been set so create error messages
					String serverName = job.getResultServerName();

		    		// the catalog view reads the url to show from a static field on CatalogView
		    		if(page != null) {
						// Must be set before showView, because the view reads this static field
						// when it opens. With a null page, nothing is opened and no error is
						// shown.
						CatalogView.catalogUrl = NotesUtil.getCatalogUrl(serverName, dbName, "");
						try {
							// The view is opened by this ID, which must match the ID the catalog
							// view is registered under.
							page.showView("com.ibm.rcp.toolbox.notes.admin.catalog.view");
						} catch (PartInitException e) {
							return e.getStatus();
						}
		    		}

		    	}
		    	else{
		    		// no replica ID was found, which means that something is wrong with the catalog
		            // the server name that user set up might not be correct
		    		showError(server, dbName);
		    	}
			}
			else{
				// error
				showError(server, dbName);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	
		
		return Status.OK_STATUS;
	}	
	
	private void showError(final String jobServer, final String dbName){

		// Scheduled as a separate UIJob, so the dialog appears only after this job returns.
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
