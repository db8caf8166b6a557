/*
 * Stand-in for the host's database lifecycle service, which tells its listeners of databases that
 * were replicated.
 */
package com.ibm.workplace.notes.dbhandler;

import java.net.URI;

public interface IDbLifecycleService {

	void addListener(IDbLifecycleListener listener);

	void removeListener(IDbLifecycleListener listener);

	/** Tells every listener that the replica at replicaPath on server was replicated. */
	void notifyReplicated(URI uri, String server, String replicaPath);
}
