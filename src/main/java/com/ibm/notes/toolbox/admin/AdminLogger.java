package com.ibm.notes.toolbox.admin;

import java.util.logging.Logger;

/**
 * Singleton wrapper for logging class.
 * Usage: 
 * 
 *	AdminLogger.get().logp( Level.WARNING, 
 *	 		AdminLogger.class.getName(),
 *			"mymethod", "General explainer", object);
 */
public class AdminLogger {

	/**
	 * Named after this package and localized with the same bundle as Activator.RESOURCE_BUNDLE, so
	 * logged message keys resolve there.
	 */
	private static final Logger _logger = 
		Logger.getLogger( AdminLogger.class.getPackage().getName(),	
								"com.ibm.notes.toolbox.admin.admin"); //$NON-NLS-1$

	private AdminLogger() {}

	/** Return the Logger. **/
	public static final Logger get() {
		return _logger;
	}
}
