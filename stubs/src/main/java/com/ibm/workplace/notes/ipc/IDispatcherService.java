/*
 * Stand-in for the host's dispatcher service, through which a plug-in sends messages to the client
 * and hears of the client's events.
 */
package com.ibm.workplace.notes.ipc;

import com.ibm.workplace.notes.ipc.listener.IpcListener;

import lotus.domino.NotesException;

public interface IDispatcherService {

	/** Registers the listener for the client's events of the given type. */
	void addListener(int eventType, IpcListener listener);

	/** Hands a command message to the client and returns without waiting for it to be carried out. */
	void postMessage(String xml);

	/** Answers a request message; on return response[0] holds the reply (UTF-8 XML). */
	void sendMessageToBackgroundThread(String xml, byte[][] response) throws NotesException;
}
