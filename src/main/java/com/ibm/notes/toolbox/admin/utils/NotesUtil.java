package com.ibm.notes.toolbox.admin.utils;

import com.ibm.notes.toolbox.admin.Activator;
import com.ibm.notes.toolbox.admin.jobs.GetListOfToolsToInstallWithTrustJob;
import com.ibm.rcp.toolbox.admin.ToolDescriptor;
import com.ibm.workplace.notes.ipc.common.requests.ExecuteCommandRequest;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.core.runtime.Status;

/**
 * 
 * Some simple utilities for Eclipse Libra...
 *
 */

public class NotesUtil {
	
	/**
	 * 
	 * This is a utility mainly for use in Libra Admin
	 * 
	 * Get a list of tools given a set of categories, using the default set of policies
	 * 
	 * @return ToolDescriptor[] a list of ToolDescriptor for all tools applicable for this user, based
	 * on the definition of the policies for the currently logged in user, or null if the job failed
	 * 
	 */

	public static ToolDescriptor[] getListOfToolsToInstall(String[] categories){
		// The result is null unless the job ends with the exact OK_STATUS instance.
		ToolDescriptor[] tools = null;
		List list = new ArrayList<ToolDescriptor>();

		final GetListOfToolsToInstallWithTrustJob job = new GetListOfToolsToInstallWithTrustJob(categories);
		job.schedule();
		//Make this a blocking call, we need to wait until we receive these tools
		try {
			// Blocks the caller until the job ends. An interrupt is only logged, and the result is
			// checked anyway.
			job.join();
		} catch (InterruptedException e) {

			Activator.logger.log(Level.SEVERE, e.getMessage(), e);

		}
		if (job.getResult() == Status.OK_STATUS){
			list.addAll(job.getToolDescriptors());
			tools = (ToolDescriptor[])list.toArray(new ToolDescriptor[list.size()]);
		}


		return tools;

	}

	/**
	 * Change a set of Notes URIs to NRPC URIs (Notes RPC)
	 * @param tools
	 * @param filename   If this is non-null then the resulting uris will contain a "$file/filename" to indicate 
	 * which file resource should be used.  If it is null, this is not needed (for use with local file resources)
	 * @return Returns the set of NRPC URIs that can be consumed by Eclipse Libra
	 */
	public static ToolDescriptor[] convertNotesURIsToNRPCURIs(ToolDescriptor[] tools, String filename){
		// Rewrites each descriptor's uri in place and returns the same array. Null entries are
		// skipped. The path rules match NotesURI.toNRPCURI, but the scheme is "NRPC". On a syntax
		// error the old uri is kept.
		for (int i = 0; i < tools.length; i++) {
			ToolDescriptor tdx = tools[i];
			if (tdx != null) {

				// Original value of tdx.uri is a notes: URI like
				// notes://server/replica.nsf/path
				URI uri = tdx.uri;
				String fn = ""; //$NON-NLS-1$
				if (filename != null){
					fn = "/$file/" + filename; //$NON-NLS-1$
				}
				//Detach remaining parts of the URI
				//Replace with NRPC for Notes RPC
				String thePath = uri.getPath();

				//Get DB replica
				thePath = thePath.substring(1, thePath.length());
				String replicaPlusNSF = thePath.substring(0,thePath.indexOf('/'));

				String replica = replicaPlusNSF.substring(0,replicaPlusNSF.length()-(NotesURI.NSF_EXTENSION.length()));
				String pathP = thePath.substring(thePath.indexOf('/'));

				//Set host
				String host = uri.getHost();
				String prefix = (host != null)?"/":"///"; //$NON-NLS-1$ //$NON-NLS-2$
				String nrpcPath = prefix + replica + pathP;
				nrpcPath = nrpcPath + fn;
				//Rebuild the ToolDescriptor
				try {
					tdx.uri = new URI("NRPC", host, nrpcPath, null); //$NON-NLS-1$
				} catch (URISyntaxException e) {

					Activator.logger.log(Level.SEVERE, e.getMessage(), e);
				}

			}
		}
		return tools;
	}

	public static String getCatalogUrl(String server, String db, String path) {
		String encodedServer = server;
		String encodedDatabase = db;
		try {
		    encodedServer = URLEncoder.encode(encodedServer, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
		    // does not happen
		}
		
     	try {
	      encodedDatabase = URLEncoder.encode(encodedDatabase, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            // does not happen
        }
        
		StringBuffer sb = new StringBuffer("notes://"); //$NON-NLS-1$
		sb.append(encodedServer);
		sb.append("/"); //$NON-NLS-1$
		sb.append(encodedDatabase);
		if (path != null) {
			sb.append(path);
		}
		return sb.toString();
	}
	
	/**
	 * Posts the request to the dispatcher and returns without waiting for the client to act.
	 */
	public static void openUrl(String server, String db, String path) {
		String address = getCatalogUrl (server, db, path);

		ExecuteCommandRequest request = new ExecuteCommandRequest();
		request.addParameter("address", address); //$NON-NLS-1$

		String xml = request.toXmlString();

		Activator.getDefault().getDispatcherService().postMessage(xml);
	}
	
	/**
	 * Takes the first path segment and drops its first two characters. Example: "/__ABCD/v" gives
	 * "ABCD". The path needs a second '/'.
	 */
	public static String getDatabaseRepIDFromNRPC(URI nrpc) {
        String thePath = nrpc.getPath();

        // Get DB replica
        thePath = thePath.substring(1, thePath.length());
        return thePath.substring(2, thePath.indexOf('/'));
	}
	
	/**
	 * Posts the same kind of request as openUrl, but asks the client to add the database to the
	 * workspace without selecting it.
	 */
	public static void addDbToDesktop (String server, String db) {
		String address = getCatalogUrl (server, db, null);

		ExecuteCommandRequest request = new ExecuteCommandRequest();
		request.addParameter("add_workspace_w_out_selecting", address); //$NON-NLS-1$

		String xml = request.toXmlString();

		Activator.getDefault().getDispatcherService().postMessage(xml);
	}

}
