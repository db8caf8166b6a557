package com.ibm.notes.toolbox.admin.jobs;

import com.ibm.notes.toolbox.admin.AdminLogger;
import com.ibm.rcp.toolbox.admin.ToolDescriptor;
import com.ibm.rcp.toolbox.internal.management.FragmentManagement;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Static entry points for the widget update job. All catalog, policy and dialog work goes through
 * the IUpdateWidgetsUtils instance named by setWidgetUpdateUtil, so that must be set before
 * runUpdate or shouldRun.
 */
public class UpdateWidgets {
	private static String widgetUpdateUtilClassName = null;
	private static IUpdateWidgetsUtils widgetUpdateUtil = null;
	
	/**
	 * Sets the name of the class that implements IUpdateWidgetsUtils.
	 * The class is instantiated on the first call to getWidgetUpdateUtil().
	 * 
	 * @see IUpdateWidgetsUtils
	 * 
	 * @param className
	 */
	public static void setWidgetUpdateUtil(String className) {
		widgetUpdateUtilClassName = className;
	}
	
	public static IUpdateWidgetsUtils getWidgetUpdateUtil() {
		if (widgetUpdateUtilClassName == null) {
			return null;
		}
		
		// The instance is created once and cached. If loading fails it stays null, and the next
		// call tries again.
		if (widgetUpdateUtil == null) {
			try {
				@SuppressWarnings("deprecation")
				Class<?> c = Class.forName(widgetUpdateUtilClassName);
				widgetUpdateUtil = (IUpdateWidgetsUtils) c.newInstance();
			} catch (ClassNotFoundException e) {
				// Could not find the utility so there is nothing you can do
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			}			
		}
		
		return widgetUpdateUtil;
	}
	
	/**
	 * Imports the tools of the catalog managed and user-selected categories
	 * into the toolbox.
	 */
	public static void runUpdate() {
		// Get categories from the catalog
		String catalogCategories = FragmentManagement.getWidgetManagementUtil().getCatalogManagedCategories();
		// An empty setting splits into one empty element, which is treated below as "no
		// categories". Trimming turns " a, b" into {"a","b"}.
		String[] catCat = catalogCategories.split(",");
		for (int i = 0; i < catCat.length; i++)
			catCat[i] = catCat[i].trim();
		
		// Get user-selected categories 
		String userSelectedCats = FragmentManagement.getWidgetManagementUtil().getUserSelectedCategories();
		String[] usrSelCats = userSelectedCats.split(",");
		for (int i = 0; i < usrSelCats.length; i++)
			usrSelCats[i] = usrSelCats[i].trim();
		
		// Get server and database
		String server = getWidgetUpdateUtil().getCatalogServer();
		String database = getWidgetUpdateUtil().getCatalogDatabase(server);
		
		if (AdminLogger.get().isLoggable(Level.FINEST)) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < catCat.length; i++)
				sb.append(catCat[i] + " ");
			for (int i = 0; i < usrSelCats.length; i++)
				sb.append(usrSelCats[i] + " ");
			AdminLogger.get().finest("Running update for server=" + server + " db=" + database + " categories=" + sb);
		}
		
		// With no catalog categories the lookup is skipped and an empty array is used. An empty
		// string is then still stored as the policy URL list.
		ToolDescriptor[] tools = null;
		// Set to false when either category lookup returns null. In that case nothing is imported
		// and an error dialog is shown instead.
		boolean add = true;
		ArrayList<ToolDescriptor> allDescs = new ArrayList<ToolDescriptor>();
		
		// Get docs based on catalog specified categories
		if (catCat.length == 1 && catCat[0].length() == 0)
			tools = new ToolDescriptor[] {};
		else
			tools = getWidgetUpdateUtil().getListOfToolsToInstall(catCat);
		if (tools != null) {
			// The returned array is ignored, so only changes made to the elements of tools carry
			// over.
			getWidgetUpdateUtil().convertNotesURIsToNRPCURIs(tools, "extension.xml");
			// Add descriptors to the list we will call importConfigurations with
			StringBuffer policyPref = new StringBuffer();
			// Joins the URIs with commas, e.g. a, b, c gives "a,b,c".
			for (int i = 0; i < tools.length; i++) {
				allDescs.add(tools[i]);
				if (i == 0)
					policyPref.append(tools[i].uri);
				else {
					policyPref.append(",");
					policyPref.append(tools[i].uri);
				}
			}
			FragmentManagement.getWidgetManagementUtil().setPolicyControlledWidgetUrls(policyPref.toString());
			
		} else {
			add = false;
		}
		
		// Get docs based on user-selected categories
		if (!(usrSelCats.length == 1 && usrSelCats[0].length() == 0)) {

			// Reusing tools is fine because the catalog descriptors are already copied into
			// allDescs.
			tools = getWidgetUpdateUtil().getListOfToolsToInstall(usrSelCats);
			
			if (tools != null) {
				getWidgetUpdateUtil().convertNotesURIsToNRPCURIs(tools, "extension.xml");
				// Add descriptors to the list we will call importConfigurations with
				for (int i = 0; i < tools.length; i++) {
					allDescs.add(tools[i]);
				}
			} else {
				add = false;
			}
		}
		
		// Import to toolbox if everything went successfully, otherwise fail
		if (add)
			tools = allDescs.toArray(new ToolDescriptor[allDescs.size()]);
		
		try {
			if (add) {
				// Get reference to catalog replica id
				String catalogReplicaId = FragmentManagement.getWidgetManagementUtil().getCatalogReplicaId();
				if (catalogReplicaId != null) {
					// Add new contributions to the store
					FragmentManagement.importConfigurations(tools, catalogReplicaId, "catalog.push");
					
					// Get all user widgets
					List<String> userUrls = FragmentManagement.getInstalledConfigurations(catalogReplicaId + "|" + "user.catalog");
					String[] userToolUrls = userUrls.toArray(new String[userUrls.size()]);
					
					// User widgets whose descriptor has no title are removed,
					// the others are imported again
					ArrayList<ToolDescriptor> userTools = new ArrayList<ToolDescriptor>();
					ArrayList<String> toRemove = new ArrayList<String>();
					// Each URL costs one blocking descriptor job. A null descriptor leaves the URL
					// untouched: it is neither removed nor imported again.
					for (int i = 0; i < userToolUrls.length; i++) {
						ToolDescriptor td = getWidgetUpdateUtil().getToolDescriptor(userToolUrls[i]);
						if (td != null && td.title == null)
							toRemove.add(userToolUrls[i]);
						else if (td != null)
							userTools.add(td);
					}
					
					// Remove tags and scope associated with user-specified tools we need to remove
					String[] toRemoveArray = toRemove.toArray(new String[0]);
					FragmentManagement.getWidgetManagementUtil().removeManagerUrlTags(toRemoveArray);
					FragmentManagement.removeUrlsFromScope(toRemoveArray, "user.catalog");
					
					// Update user category of the tools that user has already added to view
					ToolDescriptor[] userToolsArray = userTools.toArray(new ToolDescriptor[0]);
					// Importing again refreshes the descriptors of the user-added tools that still
					// have a title.
					FragmentManagement.importConfigurations(userToolsArray, catalogReplicaId, "user.catalog");
				} else {
					String[] errorStrings = {server, database};
					getWidgetUpdateUtil().showErrorDialog("update.fail.err.replica.id", errorStrings);
					
				}
			} else {
				String[] errorStrings = {server, database, getWidgetUpdateUtil().getResourcedString("jobs.by.category")};
				getWidgetUpdateUtil().showErrorDialog("update.fail.err.getting.docs", errorStrings);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// let the user know of the error
			String error = e.getMessage();
			String[] s = {error};
			// The exception message may be null, and it is passed to the dialog unchanged.
			getWidgetUpdateUtil().showErrorDialog("err.updating.toolbox", s);
		}
		
		// Reset the progress flag whatever the outcome of the update
		System.setProperty("showWidgetsUpdateProgress", "false");

	}
	
	/**
	 * This method is called to determine whether or not the
	 * runUpdate() method should run.  Currently, this method
	 * makes sure a server and database are available.
	 * 
	 * @return true if the update job should execute
	 * 		   false if otherwise
	 */
	public static boolean shouldRun() {
		// An empty server or database name skips the update. Both values are expected to be
		// non-null.
		String server = getWidgetUpdateUtil().getCatalogServer();
		String database = getWidgetUpdateUtil().getCatalogDatabase(server);
		if (server.length() == 0 || database.length() == 0) {
			// Log the error
			if (AdminLogger.get().isLoggable(Level.FINEST))
				AdminLogger.get().finest("Not going to run update since server or db is blank.");
			return false;
		} else {
			return true;
		}
	}

}
