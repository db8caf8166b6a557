/*
 * Builds a tool descriptor for every document filed under the given categories in the catalog
 * database, keeping only those that NotesCatalogUtils accepts for the current platform.
 * runInNotesThread opens the catalog and picks the configured category view or a fixed alternate.
 * For each category it opens a navigator restricted to that category and reads the Notes URL,
 * Title, AttachModified and Platform of each document. Descriptors collect in a list that the
 * caller reads with getToolDescriptors after the job finishes. A missing view gives an OK-severity
 * status with code -2 and a Notes failure gives code -1.
 */
package com.ibm.notes.toolbox.admin.jobs;

import com.ibm.notes.java.api.util.NotesSessionJob;
import com.ibm.notes.toolbox.admin.Activator;
import com.ibm.notes.toolbox.admin.utils.NotesCatalogUtils;
import com.ibm.rcp.toolbox.admin.ToolDescriptor;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;

import lotus.domino.Database;
import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.NotesException;
import lotus.domino.Session;
import lotus.domino.View;
import lotus.domino.ViewEntry;
import lotus.domino.ViewNavigator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Retrieves the tool descriptors of the catalog documents in the given
 * categories that are meant for the current platform.
 */
public class GetListOfToolsToInstallJob extends NotesSessionJob {

	private static final String TITLE = Activator.getResourceString("get.list.of.tools.job"); //$NON-NLS-1$
	/**
	 * Category names as passed in; must not be null, since run reads its length.
	 */
	private String[] categories;
	/**
	 * Appended to during runs; no de-duplication is done across categories.
	 */
	private List descriptors = new ArrayList();

	public GetListOfToolsToInstallJob(final String[] categories) {
		super(TITLE);
		this.categories = categories;
	}

	protected IStatus runInNotesThread(Session session, IProgressMonitor monitor) throws NotesException {

		Database db = null;
		View catView= null;
		ViewNavigator nav = null;
		Document catDoc = null;
		
		final String server = NotesCatalogUtils.getCatalogServerName(false);
		final String[] msgArgs = {server, NotesCatalogUtils.getCatalogDatabaseName(server), Activator.getResourceString("jobs.by.category")}; //$NON-NLS-1$

		try {
			// Use NotesCatalogUtils to open the database
			db = NotesCatalogUtils.OpenCatalogDatabase(session);

			if(db != null && db.isOpen()) {

				catView= db.getView(NotesCatalogUtils.getCatalogViewName());
				if(catView == null) {
					// Second try with the alternate category view
					catView= db.getView("ByCategory1.1"); //$NON-NLS-1$
					if(catView == null) {
						return new Status(IStatus.OK, "com.ibm.notes.toolbox.admin", -2, Activator.getResourceString("missing.categories.view", msgArgs), null); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}

				for(int i = 0; i < categories.length; i++) {
					
					// Each category gets its own navigator over just that category's documents;
					// the previous category's navigator is recycled first.
					if(nav != null) {
						nav.recycle();
					}
					nav= catView.createViewNavFromCategory(categories[i]);
					// getFirstDocument and getNextDocument step over document entries only, so
					// category rows never reach the loop body.
					ViewEntry entry = nav.getFirstDocument();
					
					while(entry != null) {
						// The previous document is recycled before the next is fetched, so only
						// one document handle is held at a time; the last one is released in
						// finally.
						if(catDoc != null) {
							catDoc.recycle();
						}
						catDoc = entry.getDocument();
						if(catDoc != null) {
							try {
								// A document whose Notes URL is not a valid URI throws
								// URISyntaxException, which is printed, and that document is
								// skipped.
								final URI uri = new URI(catDoc.getNotesURL());
								final String title = catDoc.getItemValueString("Title"); //$NON-NLS-1$
								Date modDate = null;
								try {
									// Only the first AttachModified value is used; when the item
									// is empty, absent or unreadable, the current time stands in.
									final Vector vec = catDoc.getItemValueDateTimeArray("AttachModified"); //$NON-NLS-1$
									if (vec == null || vec.isEmpty()) {
										modDate = new Date(); // today
									} else {
										final DateTime dttm = (DateTime) vec.get(0);
										modDate = dttm.toJavaDate();
									}
								} catch (NotesException e) {
									e.printStackTrace();
									modDate = new Date(); // today
								}
								final Vector platforms = catDoc.getItemValue("Platform"); //$NON-NLS-1$
								ToolDescriptor desc = new ToolDescriptor();
								desc.title = title;
								// Stored as epoch milliseconds in decimal text, for example a date
								// 1500 ms after the epoch gives "1500".
								desc.modified = Long.toString(modDate.getTime());
								desc.uri = uri;
								desc.setPlatform(platforms);
								
								// Documents for other platforms are left out and logged as a
								// warning naming the title, the current platform and the
								// document's platforms.
								if(NotesCatalogUtils.isWidgetForNotes(desc)) {
									descriptors.add(desc);									
								} else {
									final String[] args = {desc.title, NotesCatalogUtils.getCurrentPlatform(), desc.getPlatform().toString()};
									Activator.logger.log(Level.WARNING, "warn.widget.not.for.platform.category", args); //$NON-NLS-1$
								}
								
							} catch (URISyntaxException e) {
								e.printStackTrace();
							}
						}
						entry = nav.getNextDocument();
					}
				}
			}
			// Also returned when the catalog database is not open, with the descriptor list left
			// unchanged.
			return Status.OK_STATUS;
		} catch (NotesException e) {
			Activator.logger.log(Level.SEVERE, "", e); //$NON-NLS-1$
			return new Status(IStatus.OK, "com.ibm.notes.toolbox.admin", -1, Activator.getResourceString("db.open.err", msgArgs), null); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			// Recycle children before parents: the last document and navigator, view, then database.
			if(catDoc != null) {
				catDoc.recycle();
			}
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

	public List getToolDescriptors() {
		return descriptors;
	}
}
