/*
 * Reads the category names from the catalog database's category view and keeps them for the caller
 * to fetch after the job ends. runInNotesThread opens the catalog through NotesCatalogUtils, tries
 * the configured view name and then a fixed alternate, and walks the view's category entries,
 * collecting the first column of each. Cancellation is polled on both the job's own monitor and an
 * optional parent monitor between steps and on every entry. Failures come back as statuses of OK
 * severity told apart by code: -2 when no category view exists, and -1 when the database is not
 * open or a Notes call fails.
 */
package com.ibm.notes.toolbox.admin.jobs;

import com.ibm.notes.java.api.util.NotesSessionJob;
import com.ibm.notes.toolbox.admin.Activator;
import com.ibm.notes.toolbox.admin.utils.NotesCatalogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;

import lotus.domino.Database;
import lotus.domino.NotesException;
import lotus.domino.Session;
import lotus.domino.View;
import lotus.domino.ViewEntry;
import lotus.domino.ViewNavigator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * Retrieves the list of categories from the notes catalog database
 * 
 */
public class GetListOfCategories extends NotesSessionJob {

	private static final String TITLE = Activator.getResourceString("get.list.of.categories.job"); //$NON-NLS-1$
	/**
	 * Holds the first column value of every category entry found. runInNotesThread fills it and
	 * nothing in the class clears it, so a second run on the same instance appends to what is
	 * already there.
	 */
	private List categories = new ArrayList();
	/**
	 * Checked alongside the job's own monitor, and stays null unless setParentMonitor is called
	 * before the job runs.
	 */
	private IProgressMonitor parentMonitor = null;
	
	/**
	 * Constructor
	 */
	public GetListOfCategories() {
		super(TITLE);
	}

	protected IStatus runInNotesThread(Session session, final IProgressMonitor monitor) throws NotesException {
		
		Database db = null;
		View catView= null;
		ViewNavigator nav = null;
		
		final String server = NotesCatalogUtils.getCatalogServerName(false);
		// Arguments for the missing-view message; the third is the localized label for the
		// category view.
		final String[] msgArgs = {server, NotesCatalogUtils.getCatalogDatabaseName(server), Activator.getResourceString("jobs.by.category")}; //$NON-NLS-1$
		// Two-argument set used by the open-failure messages; unlike msgArgs it is not reordered
		// for right-to-left locales.
		final String[] msgArgs2 = {server, NotesCatalogUtils.getCatalogDatabaseName(server)};
		// reorder the message arguments for right-to-left locales
		if (Platform.getNL().equalsIgnoreCase("iw") || Platform.getNL().equalsIgnoreCase("ar")) { //$NON-NLS-1$ //$NON-NLS-2$
			msgArgs[0] = Activator.getResourceString("jobs.by.category"); //$NON-NLS-1$
			msgArgs[1] = server;
			msgArgs[2] = NotesCatalogUtils.getCatalogDatabaseName(server);
		}

		try {
			
			// Each cancel check calls done on the job monitor and returns CANCEL_STATUS, keeping
			// any categories already collected; the finally block still recycles whatever was
			// opened.
			if(monitor.isCanceled() || (parentMonitor != null && parentMonitor.isCanceled())) {
				monitor.done();
				return Status.CANCEL_STATUS;
			}
			
            // Use NotesCatalogUtils to open the database
			db = NotesCatalogUtils.OpenCatalogDatabase(session);
			if( db!=null && db.isOpen() ) {
                
				if(monitor.isCanceled() || (parentMonitor != null && parentMonitor.isCanceled())) {
					monitor.done();
					return Status.CANCEL_STATUS;
				}
				
				// Use method in NotesCatalogUtils to get the right view name
				catView= db.getView(NotesCatalogUtils.getCatalogViewName());
				if(catView == null) {
					// Second try with the alternate category view
					catView= db.getView("ByCategory1.1"); //$NON-NLS-1$
					if(catView == null) {
						return new Status(IStatus.OK, "com.ibm.notes.toolbox.admin", -2, Activator.getResourceString("missing.categories.view", msgArgs), null); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
				
				if(monitor.isCanceled() || (parentMonitor != null && parentMonitor.isCanceled())) {
					monitor.done();
					return Status.CANCEL_STATUS;
				}
				
				nav= catView.createViewNav();
                
				ViewEntry entry;
				nav.gotoFirst();
                // getNextCategory steps only between category entries, but the first entry reached
                // by gotoFirst can be any row, which is why the isCategory test below is needed.
                for(entry = nav.getCurrent(); entry != null; entry = nav.getNextCategory() ) {
					
					if(monitor.isCanceled() || (parentMonitor != null && parentMonitor.isCanceled())) {
						monitor.done();
						return Status.CANCEL_STATUS;
					}
					
					if(entry.isCategory()) {
						final Vector cols = (Vector) entry.getColumnValues();
						// The category name is taken from the view's first column only.
						categories.add(cols.get(0));						
					}
				}
				return Status.OK_STATUS;
			}
			// Reached when the catalog database came back null or not open.
			return new Status(IStatus.OK, "com.ibm.notes.toolbox.admin", -1, Activator.getResourceString("browse.dialog.err.message", msgArgs2), null); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (NotesException e) {
			Activator.logger.log(Level.SEVERE, "", e); //$NON-NLS-1$
			return new Status(IStatus.OK, "com.ibm.notes.toolbox.admin", -1, Activator.getResourceString("browse.dialog.err.message", msgArgs2), null); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			// Children are released before parents (navigator, view, then database), and this runs
			// on every return path, cancels included.
			if(nav != null) {
				nav.recycle();
			}
			if(catView != null) {
				catView.recycle();
			}
			if(db != null) {
				db.recycle();
			}
		}
	}
	
	public List getCategories() {
		return categories;
	}
	
	/**
	 * Set the parent monitor for this job, so that cancelling the parent
	 * also stops this job.
	 * 
	 * @param parentMonitor
	 */
	public void setParentMonitor(final IProgressMonitor parentMonitor) {
		this.parentMonitor = parentMonitor;
	}

}
