/*
 * Stand-in for the host's request that asks the client to carry out a command, given by its
 * parameters (for example "address", a URL to open).
 */
package com.ibm.workplace.notes.ipc.common.requests;

import com.ibm.workplace.notes.ipc.xml.util.XMLElement;
import com.ibm.workplace.notes.ipc.xml.util.XMLText;

public class ExecuteCommandRequest {

	private final XMLText request = new XMLText("request");
	private final XMLElement command = request.addChild("executecommand");

	public void addParameter(String name, String value) {
		XMLElement parameter = command.addChild("parameter");
		parameter.addAttr("name", name);
		parameter.addAttr("value", value);
	}

	/** The request as the XML message posted to the dispatcher. */
	public String toXmlString() {
		return request.toString();
	}
}
