/*
 * Stand-in for the host's XML document builder of the IPC toolkit: the root element of a message,
 * serialised with the XML declaration in front.
 */
package com.ibm.workplace.notes.ipc.xml.util;

public class XMLText extends XMLElement {

	public XMLText(String rootName) {
		super(rootName);
	}

	public String toString() {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + super.toString();
	}
}
