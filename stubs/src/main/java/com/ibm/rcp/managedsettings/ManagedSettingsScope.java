/*
 * Stand-in for the host's managed-settings scope: the settings the administrator gives, kept per
 * qualifier in instance-scope preference nodes of their own ("managed/<qualifier>"). The keys that
 * the administrator locked are listed, comma-separated, in the node's "locked" setting.
 */
package com.ibm.rcp.managedsettings;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;

public class ManagedSettingsScope {

	private static final String SCOPE_NODE = "managed/";
	private static final String LOCKED = "locked";

	public IEclipsePreferences getNode(String qualifier) {
		return InstanceScope.INSTANCE.getNode(SCOPE_NODE + qualifier);
	}

	/** True when the administrator locked the key of that qualifier, so the user may not change it. */
	public boolean isReadOnly(String qualifier, String key) {
		for (String locked : getNode(qualifier).get(LOCKED, "").split(",")) {
			if (locked.trim().equals(key)) {
				return true;
			}
		}
		return false;
	}
}
