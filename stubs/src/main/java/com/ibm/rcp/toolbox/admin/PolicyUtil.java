/*
 * Stand-in for the host's policy helper: the toolbox administration preferences (the instance-scope
 * node of this bundle, whose defaults are its default scope).
 */
package com.ibm.rcp.toolbox.admin;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;

public class PolicyUtil {

	public static final String ADMIN_NODE = "com.ibm.rcp.toolbox.admin";

	public static IEclipsePreferences getAdminPreferences() {
		return InstanceScope.INSTANCE.getNode(ADMIN_NODE);
	}

	/** This client always runs with the RCP platform personality. */
	public static boolean usingRcpPlatformPersonlity() {
		return true;
	}

	/** Records the comma-separated URLs of the widgets that policy controls. */
	public static void setPolicyControlledWidgetUrls(String urls) {
		getAdminPreferences().put("policyControlledWidgetUrls", urls);
	}
}
