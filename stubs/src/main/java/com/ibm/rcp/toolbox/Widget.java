/*
 * Stand-in for the host's toolbox widget: one tool installed in the client's widget store, kept
 * under the catalog (replica id) and scope that installed it.
 */
package com.ibm.rcp.toolbox;

import com.ibm.rcp.toolbox.internal.management.ManagedWidgetData;

public class Widget {

	private final String id;
	private final String title;
	private final String modified;
	private final String replicaId;
	private final String scope;
	private volatile ManagedWidgetData managedData;

	/**
	 * @param id the tool's URI as text
	 * @param managedData the catalog manager's tag on the widget, null for an unmanaged widget
	 */
	public Widget(String id, String title, String modified, String replicaId, String scope, ManagedWidgetData managedData) {
		this.id = id;
		this.title = title;
		this.modified = modified;
		this.replicaId = replicaId;
		this.scope = scope;
		this.managedData = managedData;
	}

	public String getID() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getModified() {
		return modified;
	}

	public String getReplicaId() {
		return replicaId;
	}

	public String getScope() {
		return scope;
	}

	public ManagedWidgetData getManagedData() {
		return managedData;
	}

	public void setManagedData(ManagedWidgetData managedData) {
		this.managedData = managedData;
	}
}
