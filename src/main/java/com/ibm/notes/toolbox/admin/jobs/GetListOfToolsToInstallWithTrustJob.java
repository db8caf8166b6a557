/*
 * Gets the widgets for the given categories from the catalog through WidgetCatalog rather than by
 * navigating the view, then keeps those meant for the current platform. It is a plain Eclipse Job,
 * so run is handed no Notes session. Any Throwable is logged and turned into an OK-severity status
 * with code -1 and the database-open message.
 */
package com.ibm.notes.toolbox.admin.jobs;

import com.ibm.notes.toolbox.admin.Activator;
import com.ibm.notes.toolbox.admin.utils.NotesCatalogUtils;
import com.ibm.notes.toolbox.admin.utils.WidgetCatalog;
import com.ibm.rcp.toolbox.admin.ToolDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class GetListOfToolsToInstallWithTrustJob extends Job {

	private static final String TITLE = Activator.getResourceString("get.list.of.tools.job"); //$NON-NLS-1$
	private String[] categories;
	/**
	 * Stays null until run reaches the list creation, so getToolDescriptors returns null before
	 * the job runs or when WidgetCatalog.getWidgets throws.
	 */
	private List<ToolDescriptor> descriptors = null;

	public GetListOfToolsToInstallWithTrustJob(final String[] categories) {
		super(TITLE);
		this.categories = categories;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		
		try {
			// Passing true applies local preferences when choosing the server; the error path
			// below computes its server with false for the message.
			String catalogServerName = NotesCatalogUtils.getCatalogServerName(true);
			List<ToolDescriptor> catalogList = WidgetCatalog.getWidgets(catalogServerName, 
					NotesCatalogUtils.getCatalogDatabaseName(catalogServerName), 
					NotesCatalogUtils.getCatalogViewName(), 
		            this.categories);
			
			descriptors = new ArrayList<ToolDescriptor>();
			// A null result from getWidgets leaves an empty list and an OK status.
			if (catalogList != null) {
				for (ToolDescriptor desc : catalogList) {
					if (NotesCatalogUtils.isWidgetForNotes(desc)) {
						descriptors.add(desc);
					} else {
						final String[] args = {desc.title, NotesCatalogUtils.getCurrentPlatform(), desc.getPlatform().toString()};
						
						Activator.logger.log(Level.WARNING, 
								"warn.widget.not.for.platform.category", //$NON-NLS-1$
								args);
					}
					
				}
			}
			
			return Status.OK_STATUS;
		} catch (Throwable e) {
			Activator.logger.log(Level.SEVERE, "", e); //$NON-NLS-1$
			final String server = NotesCatalogUtils.getCatalogServerName(false);
			final String[] msgArgs = {server, NotesCatalogUtils.getCatalogDatabaseName(server), Activator.getResourceString("jobs.by.category")}; //$NON-NLS-1$
			
			return new Status(IStatus.OK, "com.ibm.notes.toolbox.admin", -1, Activator.getResourceString("db.open.err", msgArgs), null); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public List getToolDescriptors() {
		return descriptors;
	}
}
