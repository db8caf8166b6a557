package com.ibm.notes.toolbox.admin.utils;

import com.ibm.notes.toolbox.admin.Activator;
import com.ibm.rcp.toolbox.admin.ToolDescriptor;
import com.ibm.workplace.notes.ipc.xml.util.XMLElement;
import com.ibm.workplace.notes.ipc.xml.util.XMLText;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import lotus.domino.NotesException;

/**
 * Builds catalog requests, sends them through the dispatcher and turns the reply into
 * ToolDescriptor objects.
 */
public class WidgetCatalog {

	private final static String CLASS_NAME = WidgetCatalog.class.getName();
	private final static Logger logger = Logger.getLogger(WidgetCatalog.class.getPackage().getName());

	/**
	 * This value of the signed attribute marks a widget as signed and trusted; any other value,
	 * or none, gives false.
	 */
	private static final String TRUSTED_INT = "1";

	/**
	 * Get and return the Widgets in a given catalog or view.
	 * NOTE: This requests from the local Notes UI.
	 * 
	 * @param  serverName
	 * @param  database replica ID of the catalog database. 
	 * @param  view name of the catalog view containing the appropriate widgets.
	 * @param  categories the String categories to limit which widgets we get.
	 * @return a List of Widgets, each of which is presented as a ToolDescriptor.
	 * @throws IllegalArgumentException
	 * @throws NotesException
	 */
	public static List<ToolDescriptor> getWidgets(String serverName, String database, String view, String[] categories)
			throws NotesException
	{
		logger.entering(CLASS_NAME, "getWidgets", new Object[]{serverName, database, view, Arrays.toString(categories)});
		
		// Check parameters
		if (database == null || database.length() == 0) {
			IllegalArgumentException ex = new IllegalArgumentException("database");
			logger.throwing(CLASS_NAME, "getWidgets", ex);
			throw ex;
		}
		if (view == null || view.length() == 0) {
			IllegalArgumentException ex = new IllegalArgumentException("view");
			logger.throwing(CLASS_NAME, "getWidgets", ex);
			throw ex;
		}
		if (categories == null) {
			IllegalArgumentException ex = new IllegalArgumentException("categories");
			logger.throwing(CLASS_NAME, "getWidgets", ex);
			throw ex;
		}

		// Prepare the request
		XMLText reqXML = new XMLText(WidgetResponseReader.REQUEST);
		XMLElement widgetCatalogNode = reqXML.addChild(WidgetResponseReader.CATALOG);
		XMLElement catalogEntriesNode = widgetCatalogNode.addChild(WidgetResponseReader.CATALOG_ENTRIES);

		// A blank or whitespace-only server name leaves out the server attribute; a non-blank name
		// is sent untrimmed.
		if (null != serverName && serverName.trim().length() > 0) {
			catalogEntriesNode.addAttr("server", serverName);
		}
		catalogEntriesNode.addAttr(WidgetResponseReader.DATABASE, database);
		catalogEntriesNode.addAttr(WidgetResponseReader.VIEW, view);
		
		// An empty array adds no category elements. Null entries are skipped rather than sent as
		// empty names.
		for (String v : categories) {
			if (v != null) {
				XMLElement e = catalogEntriesNode.addChild(WidgetResponseReader.CATEGORY);
				e.addAttr("name", v);
			}
		}
		
		List<ToolDescriptor> list = null;
		
		try {
			list = sendRequest(serverName, reqXML);
		} catch (NotesException ne) {
			// Only error id 1028 leads to a retry; any other error is passed on. The same request
			// tree is re-sent with just the view attribute replaced, so the category children and
			// other attributes stay as built above.
			if (ne.id == 1028) {
				// try one last time with the old view
				catalogEntriesNode.removeAttr(WidgetResponseReader.VIEW);
				catalogEntriesNode.addAttr(WidgetResponseReader.VIEW, "ByCategory1.1");
				if (logger.isLoggable(Level.FINEST)) {
					logger.logp(Level.FINEST, CLASS_NAME, "getWidgets", "Widget Catalog view ByCategory1.2 does not exist. Using view ByCategory1.1 instead.");
				}
				list = sendRequest(serverName, reqXML);
			} else {
				throw ne;
			}
		}

		logger.exiting(CLASS_NAME, "getWidgets", list);
		return list;
	}
	
	/**
	 * Get and return a specific Widget from a given catalog or view.
	 * NOTE: This requests from the local Notes client.
	 * 
	 * @param  serverName
	 * @param  database replica ID of the catalog database. 
	 * @param  view name of the catalog view containing the appropriate widgets.
	 * @param  unid unique ID of a single Widget we want to retrieve from the given view.
	 * @return a ToolDescriptor as a Widget, or null if not found.
	 * @throws IllegalArgumentException
	 * @throws NotesException
	 */
	public static ToolDescriptor getWidget(String serverName, String database, String view, String unid)
			throws NotesException
	{
		logger.entering(CLASS_NAME, "getWidget", new Object[]{serverName, database, view, unid});
		
		// Check parameters
		if (database == null || database.length() == 0) {
			IllegalArgumentException ex = new IllegalArgumentException("database");
			logger.throwing(CLASS_NAME, "getWidget", ex);
			throw ex;
		}
		if (view == null || view.length() == 0) {
			IllegalArgumentException ex = new IllegalArgumentException("view");
			logger.throwing(CLASS_NAME, "getWidget", ex);
			throw ex;
		}
		if (unid == null) {
			IllegalArgumentException ex = new IllegalArgumentException("UNID");
			logger.throwing(CLASS_NAME, "getWidget", ex);
			throw ex;
		}

		// Prepare the request
		XMLText reqXML = new XMLText(WidgetResponseReader.REQUEST);
		XMLElement widgetCatalogNode = reqXML.addChild(WidgetResponseReader.CATALOG);
		XMLElement catalogEntryNode = widgetCatalogNode.addChild(WidgetResponseReader.CATALOG_ENTRY);

		if (null != serverName && serverName.trim().length() > 0) {
			catalogEntryNode.addAttr("server", serverName);
		}
		catalogEntryNode.addAttr(WidgetResponseReader.DATABASE, database);
		catalogEntryNode.addAttr(WidgetResponseReader.VIEW, view);
		catalogEntryNode.addAttr(WidgetResponseReader.UNID, unid);
		
		List<ToolDescriptor> list = sendRequest(serverName, reqXML);
		// An empty reply yields null rather than an exception. Entries after the first are
		// ignored.
		ToolDescriptor tool = list.size() > 0 ? list.get(0) : null;
		logger.exiting(CLASS_NAME, "getWidget", tool);
		return tool;
	}
	
	/**
	 * Sends the given XML string to the dispatcher and returns the response
	 * as a list of tool descriptors.
	 * 
	 * @param serverName the target server or null for a local client
	 * @param request the XML to send to the Notes client
	 * @return a list of tool descriptors matching the query
	 * @throws NotesException if an error occurs processing the request
	 */
	private static List<ToolDescriptor> sendRequest(String serverName, XMLElement request) throws NotesException {
		logger.entering(CLASS_NAME, "sendRequest", request.toString());
		
		// Send the request to the Notes client
		List<ToolDescriptor> tools = new ArrayList<ToolDescriptor>();
		// Only response[0] is read below; it must hold the reply bytes once the dispatcher call
		// returns.
		byte[][] response = new byte[2][];
		Activator.getDefault().getDispatcherService().sendMessageToBackgroundThread(
				request.toString(), response
			);
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS_NAME, "sendRequest", "Response message from dispatcher: {0}", new String(response[0]));
		}
		ByteArrayInputStream result = new ByteArrayInputStream(response[0]);
		
		// Parse the response
		try {
			WidgetResponseReader reader = new WidgetResponseReader(serverName, result);
			// This stays -1 when the code cannot be parsed, so a non-numeric code is reported as
			// an error below rather than ignored.
			int errCode = -1;
			try {
				errCode = Integer.parseInt(reader.getErrorCode());
			} catch (Throwable t) {
                logger.logp(Level.FINE, CLASS_NAME, "sendRequest", "The error code response was not an integer", t); //$NON-NLS-1$
			}
			
			if (errCode != 0) { // This will be 0 for no error, and -1 if the error code is not an integer
				throw new NotesException(errCode, reader.getErrorMessage());
			}

			@SuppressWarnings("unchecked")
			List<Properties> rs = (List<Properties>)reader.getResultObject();

			if (rs != null) {
				for (Iterator<Properties> it = rs.iterator(); it.hasNext();) {
					Properties p = it.next();
					ToolDescriptor t = new ToolDescriptor();
					// The reader has already converted this to epoch milliseconds as a string, or
					// to "0" when the attribute was empty.
					t.modified = p.getProperty(WidgetResponseReader.LAST_MODIFIED);
					// The reader builds this URL from the server, replica ID and UNID.
					t.uri = new URI(p.getProperty(WidgetResponseReader.URL));
					t.title = p.getProperty(WidgetResponseReader.TITLE);
					t.isSignedAndTrusted = TRUSTED_INT.equals(p.getProperty(WidgetResponseReader.SIGNED));
					String platforms = p.getProperty(WidgetResponseReader.PLATFORM, "");
					// The list is comma-separated, and empty without the attribute. StringTokenizer
					// drops empty tokens, so "win,,mac" gives [win, mac].
					StringTokenizer st = new StringTokenizer(platforms, ",");
					Vector<String> platformList = new Vector<String>();
					while(st.hasMoreTokens()) {
						platformList.add(st.nextToken());
					}
					t.setPlatform(platformList);
					tools.add(t);
				}
			}
		} catch (NotesException ex) { 
			logger.throwing(CLASS_NAME, "sendRequest", ex);
			throw ex;
		} catch (Throwable t) {
			String msg = "An unexpected exception occurred processing the response";
			logger.logp(Level.FINE, CLASS_NAME, "sendRequest", msg, t);

			NotesException ne = new NotesException(-1, "", t);
			logger.throwing(CLASS_NAME, "sendRequest", ne);
			throw ne;
		}
		logger.exiting(CLASS_NAME, "sendRequest", tools);
		return tools;
	}
}
