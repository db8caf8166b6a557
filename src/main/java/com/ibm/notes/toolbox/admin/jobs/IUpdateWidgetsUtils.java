package com.ibm.notes.toolbox.admin.jobs;

import com.ibm.rcp.toolbox.admin.ToolDescriptor;

/**
 * This interface provides methods that allow Update Widgets batches to be run 
 * in a Domino environment and in an Eclipse environment.
 */
public interface IUpdateWidgetsUtils {
	/**
	 * Shows an error dialog that indicates the tools that failed to update.
	 * 
	 * @param info
	 *            message
	 * @param failedToolIds
	 *            list of tool ids that failed to update
	 */
	void showErrorDialog(String info, String[] failedToolIds);

	/**
	 * Gets the name of the toolbox catalog server.
	 * 
	 * @return the name of the catalog server
	 */
	String getCatalogServer();

	/**
	 * Gets the name of the toolbox catalog database.
	 * 
	 * @param server
	 * @return the name of the catalog database
	 */
	String getCatalogDatabase(String server);
	
	/**
	 * Gets the resourced string with the given key.
	 * @param key 
	 */
	String getResourcedString(String key);
	
	/**
	 * Returns the tools that need to be updated, based on the information
	 * contained in the catalog.
	 * 
	 * @param toolProviderURIs
	 */
	ToolDescriptor[] getListOfToolsToInstall(String[] toolProviderURIs);
	
	/**
	 * For each <code>ToolDescriptor</code> in tools, determines whether the
	 * download URLs and catalog icon URLs are specified using the NRPC protocol
	 * and if so, substitutes those URIs with an equivalent HTTP URI. This method
	 * relies on having an active NotesThread to determine theses equivalent values.
	 * 
	 * @param tools
	 * @param catalogServer
	 */
	ToolDescriptor[] convertNotesURIsToNRPCURIs(ToolDescriptor[] tools, String catalogServer);
	
	/**
	 * Returns the tool descriptor from the catalog that matches the given tool id. This method
	 * should only be called within NotesThreads.
	 * 
	 * @param toolID
	 */
	ToolDescriptor getToolDescriptor(String toolID);
}
