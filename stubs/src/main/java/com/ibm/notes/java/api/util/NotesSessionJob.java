/*
 * Stand-in for the host's job type that runs with a database session: run opens a Session on the
 * data folder and hands it to runInNotesThread.
 */
package com.ibm.notes.java.api.util;

import lotus.domino.NotesException;
import lotus.domino.Session;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public abstract class NotesSessionJob extends Job {

	private static final String PLUGIN_ID = "com.ibm.rcp.toolbox.admin";

	public NotesSessionJob(String name) {
		super(name);
	}

	/** Returns the status of runInNotesThread as it is; an escaping NotesException becomes an error. */
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		IProgressMonitor m = monitor != null ? monitor : new NullProgressMonitor();
		try {
			return runInNotesThread(new Session(), m);
		} catch (NotesException e) {
			return new Status(IStatus.ERROR, PLUGIN_ID, e.id, e.text != null ? e.text : "Error " + e.id, e);
		}
	}

	protected abstract IStatus runInNotesThread(Session session, IProgressMonitor monitor) throws NotesException;
}
