/*
 * Implements IUpdateWidgetsUtils mostly by handing each call straight to NotesCatalogUtils,
 * NotesUtil, PolicyUtil or the Activator's resource strings. Error reporting is deferred to a
 * UIJob so the dialog opens on the UI thread whichever thread calls it. Descriptor lookup instead
 * runs a GetToolDescriptorWithTrustJob and blocks the caller until that job ends.
 */
package com.ibm.notes.toolbox.admin.jobs;

import com.ibm.notes.toolbox.admin.Activator;
import com.ibm.notes.toolbox.admin.utils.NotesCatalogUtils;
import com.ibm.notes.toolbox.admin.utils.NotesUtil;
import com.ibm.rcp.toolbox.admin.PolicyUtil;
import com.ibm.rcp.toolbox.admin.ToolDescriptor;

import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.progress.UIJob;

public class UpdateWidgetsUtils implements IUpdateWidgetsUtils {
	
	public void showErrorDialog(final String msg, final String[] args) {
		// The message is resolved on the calling thread; the job only captures the finished
		// string.
		final String message = Activator.getResourceString(msg, args);
		UIJob uj = new UIJob(Activator.getResourceString("update.err.job")) {
			public IStatus runInUIThread(IProgressMonitor monitor) {
				String []options = new String[1];
				options[0] = Activator.getResourceString("ok.button");
				// Parented to the active shell, with a single OK button whose index 0 is the
				// default.
				MessageDialog md = new MessageDialog(Display.getDefault().getActiveShell(), Activator.getResourceString("update.err.dialog.title"), null, message, MessageDialog.ERROR, options, 0);
				md.open();
				return Status.OK_STATUS;
			}
		};
		
		// Returns at once, so the caller never waits for the user to close the dialog.
		uj.schedule();
	}
	
	public String getCatalogServer() {
		return NotesCatalogUtils.getCatalogServerName(false);
	}
	
	public String getCatalogDatabase(String server) {
		return NotesCatalogUtils.getCatalogDatabaseName(server);
	}
	
	public String getResourcedString(String key) {
		return Activator.getResourceString(key);
	}
	
	public ToolDescriptor[] getListOfToolsToInstall(String[] categories) {
		return NotesUtil.getListOfToolsToInstall(categories);
	}
	
	public ToolDescriptor[] convertNotesURIsToNRPCURIs(ToolDescriptor[] tools, String extensionFileName) {
		return NotesUtil.convertNotesURIsToNRPCURIs(tools, extensionFileName);
	}	
	
	public void setPolicyControlledWidgetUrls(String value) {
		PolicyUtil.setPolicyControlledWidgetUrls(value);
	}
	
	/**
	 * Blocks the caller until the descriptor job ends. Returns null on cancel, on result code -1,
	 * on a malformed URL or on interruption, which stays set on the thread.
	 */
	public ToolDescriptor getToolDescriptor(String url) {
		try {
			// A malformed url makes the URI constructor throw URISyntaxException, which leads to
			// the null return below.
			GetToolDescriptorWithTrustJob gtd = new GetToolDescriptorWithTrustJob(new URI(url));
			// Run the job
			gtd.schedule();
			// now we can wait on the result
			gtd.join();
			// make sure we do not have any invalid tool descriptors
			if (gtd != null && (gtd.getResult() == Status.CANCEL_STATUS || gtd.getResult().getCode() == -1)) {
				// CANCEL_STATUS is compared by identity, so only that shared instance counts as
				// cancelled.
				return null;
			} else {
				return gtd.getToolDescriptor();
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
			// Restores the interrupt flag that join cleared when it threw.
			Thread.currentThread().interrupt();
		}
		return null;
	}


}
