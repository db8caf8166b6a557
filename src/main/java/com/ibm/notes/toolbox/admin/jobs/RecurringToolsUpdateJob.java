/*
 * Runs UpdateWidgets.runUpdate() as a hidden, long-running background job and always reports OK.
 * The scheduling rule conflicts only with itself, so two update jobs never run at the same time.
 * shouldRun() lets the job start only while the workbench is running and the Activator exists,
 * then defers to UpdateWidgets.shouldRun().
 */
package com.ibm.notes.toolbox.admin.jobs;

import com.ibm.notes.toolbox.admin.Activator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.PlatformUI;

public class RecurringToolsUpdateJob extends Job {
	
	private static final Object FAMILY = new Object();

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
	
	/**
	 * The title of the update job.
	 */
	private static final String TITLE = Activator
			.getResourceString("run.update.job");
	
	public RecurringToolsUpdateJob() {
		super(TITLE);
		this.setRule(SCHEDULING_RULE);
		this.setSystem(true);
		this.setPriority(Job.LONG);
		// Creating a new instance cancels every job that belongs to FAMILY, so earlier update jobs
		// still waiting in the queue are dropped in favour of this one.
		Job.getJobManager().cancel(FAMILY);
		}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		UpdateWidgets.runUpdate();
		return Status.OK_STATUS;
	}
	
	public boolean belongsTo(Object family){
		if(FAMILY == family){
			return true;
		}
		return false;
	}
	public boolean shouldRun() {

		if (!PlatformUI.isWorkbenchRunning() || Activator.getDefault() == null) {
			return false;
		}
		else{
			return UpdateWidgets.shouldRun();
		}
	}

	
}
