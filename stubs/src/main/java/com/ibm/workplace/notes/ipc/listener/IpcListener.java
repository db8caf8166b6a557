/*
 * Stand-in for the host's listener of events that the client's dispatcher sends.
 */
package com.ibm.workplace.notes.ipc.listener;

public interface IpcListener {

	void handleEvent(IpcEvent event);
}
