package com.ibm.notes.toolbox.admin.jobs;

import com.ibm.notes.toolbox.admin.Activator;
import com.ibm.notes.toolbox.admin.utils.NotesCatalogUtils;
import com.ibm.notes.toolbox.admin.utils.WidgetCatalog;
import com.ibm.rcp.toolbox.Widget;
import com.ibm.rcp.toolbox.admin.ToolDescriptor;
import com.ibm.rcp.toolbox.internal.management.ManagedWidgetData;
import com.ibm.rcp.toolbox.internal.stores.PalleteStore;
import com.ibm.rcp.toolbox.internal.util.PalleteUtils;

import java.net.URI;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import lotus.domino.NotesException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Retrieves the tool descriptor associated with the given URI The URI should
 * point to a doc in the widget catalog database
 * 
 * This version is a modified version of GetToolDescriptorJob.java that reads
 * the widget through WidgetCatalog.
 * 
 */
public class GetToolDescriptorWithTrustJob extends Job {

	private static final String TITLE = Activator
			.getResourceString("tool.descriptor.job"); //$NON-NLS-1$
	private ToolDescriptor toolDescriptor = null;
	private URI uri;

	public GetToolDescriptorWithTrustJob(final URI uri) {
		super(TITLE);
		this.uri = uri;
	}

	/**
	 * Same URI parsing as GetToolDescriptorJob, but reads through WidgetCatalog. When the first
	 * lookup fails, it retries against the catalog server.
	 */
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		
		String server = uri.getHost();
		String widgetID = null;
		if (server == null) {
			server = ""; //$NON-NLS-1$
		}
		String dbName = NotesCatalogUtils.getCatalogDatabaseName(server);
		
		try {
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
					return new Status(IStatus.OK, "com.ibm.notes.toolbox.admin", //$NON-NLS-1$
							-1, Activator.getResourceString(
									"could.not.find.tool.doc", msgArgs), null); //$NON-NLS-1$
				} else {
					// Skip "UNID" plus one separator character, e.g.
					// "...UNID=ABC123&extension.xml" gives "ABC123".
					widgetID = uriString.substring(idx1 + 5, idx2);
					toolDescriptor = WidgetCatalog.getWidget(server, dbName, NotesCatalogUtils.getCatalogViewName(), widgetID);
				}
			}
			else {
				String path = uri.getPath();
				path = path.substring(1, path.length());
				final int idx = path.indexOf('/');
				path = path.substring(idx + 1);
				final int idx2 = path.indexOf('/');
				// For path "/cat.nsf/0/ABC123" this leaves "ABC123".
				widgetID = path.substring(idx2 + 1);
				if (widgetID.startsWith("$file")) { //$NON-NLS-1$
					toolDescriptor = new ToolDescriptor();
					toolDescriptor.title = "dnd.ignore"; //$NON-NLS-1$
					return Status.OK_STATUS;
				} else {
					// Anything after a further slash is trimmed, so
					// "/cat.nsf/0/ABC123/extension.xml" also yields "ABC123".
					int slashOffset = widgetID.indexOf('/');
					if (slashOffset != -1) {
						widgetID = widgetID.substring(0, slashOffset);
					}
					toolDescriptor = WidgetCatalog.getWidget(server, dbName, NotesCatalogUtils.getCatalogViewName(), widgetID);
					//assign the uri to tool descriptor.
					toolDescriptor.uri = uri;
				}
			}
		} catch (Throwable t) {
			final String[] msgArgs = { uri.toString() };
			// Non-Notes failures keep id 0 and so always take the fallback branch.
			int notesAPIErrorId = 0;
			if (t instanceof NotesException) {
				notesAPIErrorId = ((NotesException) t).id;
			}
			// Id 549 is reported as a deleted tool document: code -2, an empty descriptor and no
			// fallback lookup.
			if (notesAPIErrorId == 549) {
				Activator.logger.log(Level.SEVERE, "err.get.tool.descriptor", msgArgs); //$NON-NLS-1$
				Activator.logger.log(Level.SEVERE, "", t); //$NON-NLS-1$
				toolDescriptor = new ToolDescriptor();
				return new Status(
						IStatus.OK,
						"com.ibm.notes.toolbox.admin", //$NON-NLS-1$
						-2,
						Activator.getResourceString("tool.doc.deleted", msgArgs), null); //$NON-NLS-1$
			} else {
				// lets try loading from the local catalog.
				try {
					// The retry uses the catalog server name without local preferences. It takes
					// the widget id parsed so far, which is null if parsing had not reached it.
					toolDescriptor = WidgetCatalog.getWidget(NotesCatalogUtils.getCatalogServerName(false), dbName, NotesCatalogUtils.getCatalogViewName(), widgetID);
					// only non-http uris are assigned to the tool descriptor
					if (!uri.toString().startsWith("http")) {
						toolDescriptor.uri = uri;
					}
				} catch (Exception e) {
					// loading from the local catalog also failed (a Notes error, or no such
					// widget or widget id), log this and give up.
					Activator.logger.log(Level.SEVERE, "err.get.tool.descriptor", msgArgs); //$NON-NLS-1$
					Activator.logger.log(Level.SEVERE, "", t); //$NON-NLS-1$
					// set signedAndTrusted to false in the widget pref store for
					// the trusted widgets with this id.
					List<Widget> desiredWidgetList = PalleteStore.getInstance().getItemsByWidgetId(uri.toString());	
					// Store entries are looked up by the full URI string.
					if (desiredWidgetList != null) { 
						Iterator<Widget> iter = desiredWidgetList.iterator();
						boolean isUpdated = false;
						while (iter.hasNext()) {
							Widget desiredWidget = iter.next();	
							ManagedWidgetData mwData = PalleteUtils
									.getManagedWidgetData(desiredWidget);
							// Only widgets currently marked signed and trusted are changed.
							if (mwData != null && mwData.getSignedAndTrusted()) {
								String[] msgArgs2 = {desiredWidget.getID()};
								Activator.logger.logp(Level.FINEST,
										getClass().getName(), "run", "Could not get the widget doc in the catalog. Marking the widget with signedAndTursted='false'. Widget id='{0}'",
										msgArgs2);  //NON-NLS
								isUpdated |= PalleteStore.getInstance().makeWidgetUntrusted(desiredWidget);
							}
						}
						// The store is written once after the loop, and only if a change was
						// reported.
						if (isUpdated) {
							PalleteStore.getInstance().saveStore();
						}
					}
					return new Status(IStatus.OK, "com.ibm.notes.toolbox.admin", //$NON-NLS-1$
							-1, Activator.getResourceString(
									"could.not.find.tool.doc", msgArgs), null); //$NON-NLS-1$
				}
			}
		}
	
		if(toolDescriptor != null) {
			// Log a message - the widget is still allowed to attempt to install
			if(!NotesCatalogUtils.isWidgetForNotes(toolDescriptor)) {
				final String[] args = {toolDescriptor.title, NotesCatalogUtils.getCurrentPlatform(),  toolDescriptor.getPlatform().toString()};
				Activator.logger.log(Level.WARNING, "warn.widget.not.for.platform", args); //$NON-NLS-1$
			}
		}
		// Also reached after a successful fallback lookup, so callers see OK_STATUS either way.
		return Status.OK_STATUS;
	}

	public ToolDescriptor getToolDescriptor() {
		return toolDescriptor;
	}
}
