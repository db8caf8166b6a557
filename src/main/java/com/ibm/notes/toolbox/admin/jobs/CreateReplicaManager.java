package com.ibm.notes.toolbox.admin.jobs;

import com.ibm.notes.toolbox.admin.Activator;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;

/**
 * 
 * This is a manager that checks if the a like job is running, and if so returns that job.  If not, this job launches a new job and return that
 * so you can make API calls on the job if you need to.
 *
 */
public class CreateReplicaManager {
	
	/**
	 * Lazily created; the synchronized static getter ensures only one instance is made.
	 */
	private static CreateReplicaManager mgr = null;
	
	CreateLocalReplicaJobListener listener = null;
	private CreateReplicaManager() {
		listener = new CreateLocalReplicaJobListener();
	}
	
	
	private CreateLocalReplicaJob lastRunJob = null;
	private Date lastRunJobTime = null;
	
	public synchronized static CreateReplicaManager getCreateReplicaManager() {
		if (mgr == null) {
			mgr = new CreateReplicaManager();
		}
		return mgr;
	}
	
	/**
	 * Maps "server|dbName" to the job scheduled for that pair, for example "srv1|catalog.nsf".
	 * Entries are removed by the listener when the job finishes; access is guarded by locking the
	 * map itself.
	 */
	Map jobs = new HashMap();
	
	class CreateLocalReplicaJobListener implements IJobChangeListener {

		/*
		 * (non-Javadoc)
		 * @see org.eclipse.core.runtime.jobs.IJobChangeListener#aboutToRun(org.eclipse.core.runtime.jobs.IJobChangeEvent)
		 */
		public void aboutToRun(IJobChangeEvent event) {
		}

		/*
		 * (non-Javadoc)
		 * @see org.eclipse.core.runtime.jobs.IJobChangeListener#awake(org.eclipse.core.runtime.jobs.IJobChangeEvent)
		 */
		public void awake(IJobChangeEvent event) {

		}

		/*
		 * (non-Javadoc)
		 * @see org.eclipse.core.runtime.jobs.IJobChangeListener#done(org.eclipse.core.runtime.jobs.IJobChangeEvent)
		 */
		public void done(IJobChangeEvent event) {
			// The cast holds because this listener is only added to CreateLocalReplicaJob
			// instances.
			CreateLocalReplicaJob job = (CreateLocalReplicaJob)event.getJob();
			synchronized (jobs) {
				
				// Same key format as checkAndCreateReplica, so the finished job's entry is the one
				// removed.
				jobs.remove(job.getServer()+"|"+job.getDbName());
				
				lastRunJob = job;
				lastRunJobTime = new Date();
			
			}
		}

		/*
		 * (non-Javadoc)
		 * @see org.eclipse.core.runtime.jobs.IJobChangeListener#running(org.eclipse.core.runtime.jobs.IJobChangeEvent)
		 */
		public void running(IJobChangeEvent event) {
		}

		/*
		 * (non-Javadoc)
		 * @see org.eclipse.core.runtime.jobs.IJobChangeListener#scheduled(org.eclipse.core.runtime.jobs.IJobChangeEvent)
		 */
		public void scheduled(IJobChangeEvent event) {
		}

		/*
		 * (non-Javadoc)
		 * @see org.eclipse.core.runtime.jobs.IJobChangeListener#sleeping(org.eclipse.core.runtime.jobs.IJobChangeEvent)
		 */
		public void sleeping(IJobChangeEvent event) {
		}
	}
	
	
	/**
	 * This method will run a createReplica with the default values and do an error prompt if anything fails, checking the last job instance.
	 * 
	 * @param delay
	 * @return
	 */
	public CreateLocalReplicaJob checkAndCreateReplica(long delay) {
		return this.checkAndCreateReplica(delay, true, true, null);
	}
	
	
	/**
	 * This method allows you to predict whether or not you should use the last run job
	 * 
	 * @param delay
	 * @param useLastRun
	 * @param showErrorMessage
	 * @return
	 */
	public synchronized  CreateLocalReplicaJob checkAndCreateReplica(long delay, boolean useLastRun, boolean showErrorMessage) {
		return this.checkAndCreateReplica(delay, useLastRun, showErrorMessage, null);
	}
	
	/**
	 * If necessary, creates a job to initiate a local replica and adds a job listener to it.  Uses the supplied monitor for the job if one is supplied.
	 * 
	 * @param delay the time in ms to delay the start of the job
	 * @param useLastRun true if the last run should be used
	 * @param showErrorMessage true if we should show an error message
	 * @param monitor the monitor this should be run with.  Can be null.
	 * @return
	 */
	public synchronized CreateLocalReplicaJob checkAndCreateReplica(long delay, boolean useLastRun, boolean showErrorMessage, IProgressMonitor monitor) {
		
		// initialize a job
		CreateLocalReplicaJob tempJob = new CreateLocalReplicaJob();
		tempJob.setShouldShowError(showErrorMessage);
		// The new job is built first only to learn its server and database for this key.
		String jobKey = tempJob.getServer()+"|"+tempJob.getDbName();
		
		// the last run and the jobs scheduled actively are read under the lock the listener
		// writes them with
		synchronized (jobs) {
			// bail early if the last time, it was run in the last 10s
			if (useLastRun && lastRunJob != null && lastRunJob.getServer().equals(tempJob.getServer()) && lastRunJob.getDbName().equals(tempJob.getDbName())) {
				// If the last job for the same server and database finished within 10 s (10*1000 ms),
				// that job is returned and the new one is never scheduled.
				if ((new Date().getTime()) - (lastRunJobTime.getTime()) < (10*1000)) {
					return lastRunJob;
				}
			}
			
			// check if a job is currently waiting to be run
			CreateLocalReplicaJob tempJobExist = (CreateLocalReplicaJob)jobs.get(jobKey);
			
			// A job still pending for this key is returned as is; this call's showErrorMessage and
			// monitor are ignored.
			if (tempJobExist != null) {
				if (Activator.logger.isLoggable(Level.FINEST)) {
		    		Activator.logger.finest("Returning existing CreateLocalReplicaJob rather than running a new one "+jobKey);
		    	}
				return tempJobExist;
			}
			
			// add a listener and schedule a job to run
			//set the parent monitor
			tempJob.setParentMonitor(monitor);
			tempJob.addJobChangeListener(new CreateLocalReplicaJobListener());
			
			// place the job in the list of jobs being run, before it can run and finish
			synchronized (jobs) {
				jobs.put(jobKey, tempJob);
			}
			tempJob.schedule(delay);
			
			// return the new job that was just scheduled
			return tempJob;
		}
	}
}
