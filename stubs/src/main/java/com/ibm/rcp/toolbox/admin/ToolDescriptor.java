/*
 * Stand-in for the host's tool descriptor: what a catalog says about one tool (title, last change,
 * location, trust and the platforms it is made for).
 */
package com.ibm.rcp.toolbox.admin;

import java.net.URI;
import java.util.Vector;

public class ToolDescriptor {

	public String title;

	/** Time of the last change, in epoch milliseconds as text. */
	public String modified;

	public URI uri;

	public boolean isSignedAndTrusted;

	/** The platforms the tool is made for; null when the catalog did not say. */
	private Vector<String> platform;

	public void setPlatform(Vector<String> platform) {
		this.platform = platform;
	}

	public Vector<String> getPlatform() {
		return platform;
	}
}
