/*
 * Stand-in for the host's implementation of the database lifecycle service: the client's single
 * instance, keeping its listeners.
 */
package com.ibm.workplace.notes.dbhandler.internal;

import java.net.URI;
import java.util.concurrent.CopyOnWriteArrayList;

import com.ibm.workplace.notes.dbhandler.IDbLifecycleListener;
import com.ibm.workplace.notes.dbhandler.IDbLifecycleService;

public class DbLifecycleService implements IDbLifecycleService {

	private static final DbLifecycleService service = new DbLifecycleService();

	private final CopyOnWriteArrayList<IDbLifecycleListener> listeners = new CopyOnWriteArrayList<IDbLifecycleListener>();

	private DbLifecycleService() {
	}

	public static IDbLifecycleService getService() {
		return service;
	}

	public void addListener(IDbLifecycleListener listener) {
		if (listener != null) {
			listeners.addIfAbsent(listener);
		}
	}

	public void removeListener(IDbLifecycleListener listener) {
		listeners.remove(listener);
	}

	public void notifyReplicated(URI uri, String server, String replicaPath) {
		for (IDbLifecycleListener listener : listeners) {
			listener.dbReplicated(uri, server, replicaPath);
		}
	}
}
