/*
 * Stand-in for the host's widget management settings: the catalog settings that the toolbox
 * administration preferences hold, and the catalog manager's tags on installed widgets.
 */
package com.ibm.rcp.toolbox.internal.management;

import com.ibm.rcp.toolbox.Widget;
import com.ibm.rcp.toolbox.admin.PolicyUtil;
import com.ibm.rcp.toolbox.internal.stores.PalleteStore;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class WidgetManagementUtil {

	WidgetManagementUtil() {
	}

	/** The comma-separated categories whose tools the administrator installs. */
	public String getCatalogManagedCategories() {
		return PolicyUtil.getAdminPreferences().get("catalogCategoriesToInstall", "");
	}

	/** The comma-separated categories whose tools the user chose to install. */
	public String getUserSelectedCategories() {
		return PolicyUtil.getAdminPreferences().get("userCatalogCategoriesToInstall", "");
	}

	/** The replica id of the configured catalog, null when none is configured. */
	public String getCatalogReplicaId() {
		String replicaId = PolicyUtil.getAdminPreferences().get("replica_id", "");
		return replicaId.length() == 0 ? null : replicaId;
	}

	/** Records the comma-separated URLs of the widgets that policy controls. */
	public void setPolicyControlledWidgetUrls(String urls) {
		PolicyUtil.setPolicyControlledWidgetUrls(urls);
	}

	/** Drops the catalog manager's tag from the widgets of these URLs, in every scope. */
	public void removeManagerUrlTags(String[] urls) {
		Set<String> untag = new HashSet<String>(Arrays.asList(urls));
		PalleteStore store = PalleteStore.getInstance();
		synchronized (store) {
			boolean changed = false;
			for (Widget widget : store.getWidgets()) {
				if (untag.contains(widget.getID()) && widget.getManagedData() != null) {
					widget.setManagedData(null);
					changed = true;
				}
			}
			if (changed) {
				store.saveStore();
			}
		}
	}
}
