/*
 * Stand-in for the host's base of objects that follow the client's network state: once
 * registered with init(), the offline service calls goOffline and goOnline on them.
 */
package com.ibm.rcp.offline.api.service;

public abstract class NetworkAwareBase {

	/** Registers this object with the client's offline service. */
	protected void init() {
		OfflineService.getService().register(this);
	}

	/** The offline service, which gives the current state. */
	protected OfflineService getOfflineServiceHelper() {
		return OfflineService.getService();
	}

	public void goOffline() {
	}

	public void reconnected() {
	}

	public void goOnline() {
	}
}
