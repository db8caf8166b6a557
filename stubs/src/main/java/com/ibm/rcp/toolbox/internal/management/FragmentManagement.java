/*
 * Stand-in for the host's toolbox configuration management: installs the tools that catalogs push
 * or that the user picked as widgets of the widget store, each under its catalog replica id and
 * scope.
 */
package com.ibm.rcp.toolbox.internal.management;

import com.ibm.rcp.toolbox.Widget;
import com.ibm.rcp.toolbox.admin.PolicyUtil;
import com.ibm.rcp.toolbox.admin.ToolDescriptor;
import com.ibm.rcp.toolbox.internal.stores.PalleteStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FragmentManagement {

	/** The scope of the tools that the catalog manager installs. */
	private static final String MANAGED_SCOPE = "catalog.push";

	private static final WidgetManagementUtil WIDGET_MANAGEMENT_UTIL = new WidgetManagementUtil();

	public static WidgetManagementUtil getWidgetManagementUtil() {
		return WIDGET_MANAGEMENT_UTIL;
	}

	/**
	 * Installs the tools under the replica id and scope, in place of what they held before. Each
	 * tool becomes a managed widget with the tool's trust; a URI met twice is installed once.
	 */
	public static void importConfigurations(ToolDescriptor[] tools, String replicaId, String scope) {
		PalleteStore store = PalleteStore.getInstance();
		synchronized (store) {
			for (Widget widget : store.getWidgets()) {
				if (equal(replicaId, widget.getReplicaId()) && equal(scope, widget.getScope())) {
					store.removeWidget(widget);
				}
			}
			Set<String> added = new HashSet<String>();
			for (ToolDescriptor tool : tools == null ? new ToolDescriptor[0] : tools) {
				if (tool == null || tool.uri == null || !added.add(tool.uri.toString())) {
					continue;
				}
				store.addWidget(new Widget(tool.uri.toString(), tool.title, tool.modified, replicaId, scope,
						new ManagedWidgetData(tool.isSignedAndTrusted)));
			}
			store.saveStore();
		}
	}

	/**
	 * The URLs installed under a key "replicaId|scope" (a key without '|' is a replica id, in
	 * every scope).
	 */
	public static List<String> getInstalledConfigurations(String key) {
		int bar = key.lastIndexOf('|');
		String replicaId = bar < 0 ? key : key.substring(0, bar);
		String scope = bar < 0 ? null : key.substring(bar + 1);
		List<String> urls = new ArrayList<String>();
		for (Widget widget : PalleteStore.getInstance().getWidgets()) {
			if (equal(replicaId, widget.getReplicaId()) && (scope == null || equal(scope, widget.getScope()))) {
				urls.add(widget.getID());
			}
		}
		return urls;
	}

	/** Uninstalls the URLs from the scope, whatever their replica id. */
	public static void removeUrlsFromScope(String[] urls, String scope) {
		Set<String> toRemove = new HashSet<String>(Arrays.asList(urls));
		PalleteStore store = PalleteStore.getInstance();
		synchronized (store) {
			boolean changed = false;
			for (Widget widget : store.getWidgets()) {
				if (equal(scope, widget.getScope()) && toRemove.contains(widget.getID())) {
					changed |= store.removeWidget(widget);
				}
			}
			if (changed) {
				store.saveStore();
			}
		}
	}

	/**
	 * Uninstalls the managed tools of every catalog other than the configured one (all of them
	 * when no catalog replica id is configured).
	 */
	public static void checkManagedUrls() {
		String replicaId = PolicyUtil.getAdminPreferences().get("replica_id", "");
		PalleteStore store = PalleteStore.getInstance();
		synchronized (store) {
			boolean changed = false;
			for (Widget widget : store.getWidgets()) {
				if (MANAGED_SCOPE.equals(widget.getScope()) && (replicaId.length() == 0 || !replicaId.equals(widget.getReplicaId()))) {
					changed |= store.removeWidget(widget);
				}
			}
			if (changed) {
				store.saveStore();
			}
		}
	}

	/** Uninstalls every managed tool. */
	public static void removeAllManagerUrls() {
		PalleteStore store = PalleteStore.getInstance();
		synchronized (store) {
			boolean changed = false;
			for (Widget widget : store.getWidgets()) {
				if (MANAGED_SCOPE.equals(widget.getScope())) {
					changed |= store.removeWidget(widget);
				}
			}
			if (changed) {
				store.saveStore();
			}
		}
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
