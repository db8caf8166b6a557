/*
 * Lists the tools for three fixed categories through NotesUtil.getListOfToolsToInstall and prints
 * their notes URIs. It then converts the same descriptors to NRPC URIs with no file part and
 * prints them again.
 */
package com.ibm.notes.toolbox.admin.utils;

import com.ibm.rcp.toolbox.admin.ToolDescriptor;

import java.net.URI;

public class NotesUtilTest {
	private static final String[] categories = {"Calendar Federator", "Locations", "allibmers"};//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	private static final String server = ""; //$NON-NLS-1$
	
	private static final String viewName = "By Category"; //$NON-NLS-1$
	private static String dbName = "toolbox/toolbox1.nsf"; //$NON-NLS-1$
	
	private static boolean useLocalReplica = true;

	public static void main(String[] args) {

		ToolDescriptor[] tools;

		tools =  NotesUtil.getListOfToolsToInstall(categories);
		System.out.println("URIs:"); //$NON-NLS-1$
		for (int i = 0; i < tools.length; i++) {
			URI uri = tools[i].uri;
			System.out.println(uri);
		}
		
		System.out.println("NRPC URIs:"); //$NON-NLS-1$
		// Conversion rewrites each descriptor's uri field in place and returns the same array, so
		// the second loop prints the same descriptors with their new URIs.
		tools = NotesUtil.convertNotesURIsToNRPCURIs(tools,null);
		for (int i = 0; i < tools.length; i++) {
			URI uri = tools[i].uri;
			System.out.println(uri);
		}
		
		
	}
	
	
}
