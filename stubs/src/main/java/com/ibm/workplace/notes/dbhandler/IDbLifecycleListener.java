/*
 * Stand-in for the host's listener of database lifecycle events (a database was replicated).
 */
package com.ibm.workplace.notes.dbhandler;

import java.net.URI;

public interface IDbLifecycleListener {

	void dbReplicated(URI uri, String server, String replicaPath);
}
