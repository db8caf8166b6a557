/*
 * Resolves a catalog URI to a tool descriptor by opening the catalog database on the URI's host
 * and fetching the document whose UNID the URI carries. HTTP URIs carry the UNID between a "UNID"
 * or "unid" marker and an extension.xml suffix, and other URIs carry it after the second path
 * segment. The descriptor is built from the document's Title, AttachModified and Platform items
 * and is kept even for another platform, with a warning. Failures return OK-severity statuses with
 * code -1, or -2 for one specific Notes error id, and every path frees the directory, database and
 * document through recycle.
 */
package com.ibm.notes.toolbox.admin.jobs;

import com.ibm.notes.java.api.util.NotesSessionJob;
import com.ibm.notes.toolbox.admin.Activator;
import com.ibm.notes.toolbox.admin.utils.NotesCatalogUtils;
import com.ibm.rcp.toolbox.admin.ToolDescriptor;

import java.net.URI;
import java.util.Date;
import java.util.Vector;
import java.util.logging.Level;

import lotus.domino.Database;
import lotus.domino.DateTime;
import lotus.domino.DbDirectory;
import lotus.domino.Document;
import lotus.domino.NotesException;
import lotus.domino.Session;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Retrieves the tool descriptor associated with the given URI The URI should
 * point to a doc in the widget catalog database
 * 
 */
public class GetToolDescriptorJob extends NotesSessionJob {

	private static final String TITLE = Activator
			.getResourceString("tool.descriptor.job"); //$NON-NLS-1$
	private ToolDescriptor toolDescriptor = null;
	private String server;
	private String dbName;
	private URI uri;

	public GetToolDescriptorJob(final URI uri) {
		super(TITLE);
		this.uri = uri;
		// A URI without a host falls back to the empty string, which becomes the server passed to
		// getDbDirectory.
		server = uri.getHost();
		if (server == null) {
			server = ""; //$NON-NLS-1$
		}
		// The catalog database name is fixed at construction from this server.
		dbName = NotesCatalogUtils.getCatalogDatabaseName(server);
	}

	protected IStatus runInNotesThread(Session session, IProgressMonitor monitor)
			throws NotesException {

		Document doc = null;
		DbDirectory dir = null;
		Database db = null;

		try {
			dir = session.getDbDirectory(server);
			db = dir.openDatabase(dbName);

			if (uri.toString().startsWith("http")) { //$NON-NLS-1$
				String uriString = uri.toString();
				int idx1 = uriString.indexOf("UNID"); //$NON-NLS-1$

				if (idx1 == -1) {
					idx1 = uriString.indexOf("unid"); //$NON-NLS-1$
				}

				int idx2 = uriString.indexOf("&extension.xml"); //$NON-NLS-1$

				if (idx2 == -1) {
					idx2 = uriString.indexOf("=extension.xml"); //$NON-NLS-1$
				}

				if (idx1 == -1 || idx2 == -1) {
					String[] msgArgs = { uri.toString() };
					recycle(dir, db, doc);
					return new Status(IStatus.OK, "com.ibm.notes.toolbox.admin", //$NON-NLS-1$
							-1, Activator.getResourceString(
									"could.not.find.tool.doc", msgArgs), null); //$NON-NLS-1$
				} else {
					// Skips the four marker letters and the one separator after them: for
					// "...&UNID=ABC123&extension.xml" idx1 points at U, idx1+5 is just past "=",
					// and the substring is "ABC123".
					String doclink = uriString.substring(idx1 + 5, idx2);
					doc = db.getDocumentByUNID(doclink);
				}
			} else {
				String path = uri.getPath();
				// Path segments are peeled off in turn: "/db.nsf/view/ABC123" becomes
				// "db.nsf/view/ABC123", then "view/ABC123", then the UNID "ABC123". If a slash is
				// missing, indexOf gives -1 and the substring keeps the whole remainder.
				path = path.substring(1, path.length());
				final int idx = path.indexOf('/');
				path = path.substring(idx + 1);
				final int idx2 = path.indexOf('/');
				final String unid = path.substring(idx2 + 1);
				// A "$file" segment gets a placeholder descriptor titled "dnd.ignore" and an OK
				// status instead of a document lookup.
				if (unid.startsWith("$file")) { //$NON-NLS-1$
					toolDescriptor = new ToolDescriptor();
					toolDescriptor.title = "dnd.ignore"; //$NON-NLS-1$
					recycle(dir, db, doc);
					return Status.OK_STATUS;
				} else {
					doc = db.getDocumentByUNID(unid);
				}
			}
		} catch (NotesException e) {
			final String[] msgArgs = { uri.toString() };
			Activator.logger.log(Level.SEVERE, "err.get.tool.descriptor", msgArgs); //$NON-NLS-1$
			Activator.logger.log(Level.SEVERE, "", e); //$NON-NLS-1$
			recycle(dir, db, doc);
			// This Notes error id yields the deleted-document message with code -2 and an empty,
			// non-null descriptor. Other Notes errors leave the descriptor as it was and return
			// code -1.
			if (e.id == 4091) {
				toolDescriptor = new ToolDescriptor();
				return new Status(
						IStatus.OK,
						"com.ibm.notes.toolbox.admin", //$NON-NLS-1$
						-2,
						Activator.getResourceString("tool.doc.deleted", msgArgs), null); //$NON-NLS-1$
			} else {
				return new Status(IStatus.OK, "com.ibm.notes.toolbox.admin", //$NON-NLS-1$
						-1, Activator.getResourceString(
								"could.not.find.tool.doc", msgArgs), null); //$NON-NLS-1$
			}
		}

		final String title = doc.getItemValueString("Title"); //$NON-NLS-1$
		Date modDate = null;
		try {
			// Only the first AttachModified value is used; an empty, absent or unreadable item
			// falls back to the current time.
			final Vector vec = doc.getItemValueDateTimeArray("AttachModified"); //$NON-NLS-1$
			if (vec == null || vec.isEmpty()) {
				modDate = new Date(); // today
			} else {
				final DateTime dttm = (DateTime) vec.get(0);
				modDate = dttm.toJavaDate();
			}
		} catch (NotesException e1) {
			modDate = new Date(); // today
		}
		final Vector platforms = doc.getItemValue("Platform"); //$NON-NLS-1$
		toolDescriptor = new ToolDescriptor();
		toolDescriptor.title = title;
		// Epoch milliseconds as decimal text.
		toolDescriptor.modified = Long.toString(modDate.getTime());
		toolDescriptor.uri = uri;
		toolDescriptor.setPlatform(platforms);
		
		// Log a message - the widget is still allowed to attempt to install
		if(!NotesCatalogUtils.isWidgetForNotes(toolDescriptor)) {
			final String[] args = {title, NotesCatalogUtils.getCurrentPlatform(),  platforms.toString()};
			Activator.logger.log(Level.WARNING, "warn.widget.not.for.platform", args); //$NON-NLS-1$
		}
		
		// Every return path calls recycle once, the early exits included; on the normal path it
		// runs here, after the last use of doc.
		recycle(dir, db, doc);
		return Status.OK_STATUS;
	}

	public ToolDescriptor getToolDescriptor() {
		return toolDescriptor;
	}

	/**
	 * Releases the document, then the database, then the directory, skipping null arguments. A
	 * NotesException during release is swallowed so it cannot replace the status being returned.
	 */
	private void recycle(DbDirectory dir, Database db, Document doc) {
		try {
			if (doc != null) {
				doc.recycle();
			}
			if (db != null) {
				db.recycle();
			}
			if (dir != null) {
				dir.recycle();
			}
		} catch (NotesException nothingToDo) {
			// nothing to do.. we're already recycling.
		}
	}

}
