/*
 * Stand-in for the host's event of the client's dispatcher: its type and the bytes it carries.
 */
package com.ibm.workplace.notes.ipc.listener;

public class IpcEvent {

	public final int type;
	public final byte[] data;

	public IpcEvent(int type, byte[] data) {
		this.type = type;
		this.data = data;
	}
}
