package com.ibm.notes.toolbox.admin;

import com.ibm.notes.toolbox.admin.jobs.RecurringToolsUpdateJob;
import com.ibm.rcp.toolbox.internal.stores.IWidgetStoreValidator;
import com.ibm.workplace.notes.security.SecureFileData;

import java.security.GeneralSecurityException;
import java.util.logging.Level;

/**
 * This class implements the interface to the secure store using Domino specific code.
 */
public class NotesWidgetStoreValidator implements IWidgetStoreValidator {

	/**
	 * A GeneralSecurityException is logged and reported as not secured (false), never thrown to
	 * the caller.
	 */
	public boolean isWidgetStoreValid(String dbUrl) {
		boolean toolsSecured = false;		
		try {
			toolsSecured = SecureFileData.getInstance().isFileSecured(dbUrl);
		}
		catch (GeneralSecurityException e) {
			Activator.logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return toolsSecured;
	}

	/**
	 * Updates the file security of the given widget store.
	 *
	 * @param dbUrl
	 */
	public void updateWidgetStore(String dbUrl) {
		// Failures are only logged, so the caller gets no sign that the update did not happen.
		try {
			SecureFileData.getInstance().updateFileSecurity(dbUrl);
		} 
		catch (GeneralSecurityException e) {
			Activator.logger.log(Level.SEVERE, e.getMessage(), e);
		}	
	}

	/**
	 * Schedules a RecurringToolsUpdateJob to update the tools.
	 */
	public void runUpdate() {
		new RecurringToolsUpdateJob().schedule();
	}
}
