/*
 * Stand-in for the host's offline service: the client's network state (online by default) and
 * the network-aware objects told when it changes.
 */
package com.ibm.rcp.offline.api.service;

import java.util.concurrent.CopyOnWriteArrayList;

public class OfflineService {

	private static final OfflineService service = new OfflineService();

	private final CopyOnWriteArrayList<NetworkAwareBase> registered = new CopyOnWriteArrayList<NetworkAwareBase>();
	private volatile IServiceOfflineState state = IServiceOfflineState.ONLINE;

	private OfflineService() {
	}

	static OfflineService getService() {
		return service;
	}

	void register(NetworkAwareBase networkAware) {
		registered.addIfAbsent(networkAware);
	}

	public IServiceOfflineState getOfflineState() {
		return state;
	}

	/**
	 * Takes the client online or offline: the state passes through the pending state while every
	 * registered object is told (goOnline or goOffline), then settles. No change, no calls.
	 */
	public static void setOnline(boolean online) {
		service.change(online);
	}

	private synchronized void change(boolean online) {
		if (online == (state == IServiceOfflineState.ONLINE)) {
			return;
		}
		state = online ? IServiceOfflineState.ONLINE_PENDING : IServiceOfflineState.OFFLINE_PENDING;
		try {
			for (NetworkAwareBase networkAware : registered) {
				if (online) {
					networkAware.goOnline();
				} else {
					networkAware.goOffline();
				}
			}
		} finally {
			state = online ? IServiceOfflineState.ONLINE : IServiceOfflineState.OFFLINE;
		}
	}
}
