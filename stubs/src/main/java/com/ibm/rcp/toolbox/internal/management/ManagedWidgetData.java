/*
 * Stand-in for the host's managed widget data: the tag that the catalog manager puts on a widget it
 * installed, with the trust the catalog gave it.
 */
package com.ibm.rcp.toolbox.internal.management;

public class ManagedWidgetData {

	private volatile boolean signedAndTrusted;

	public ManagedWidgetData(boolean signedAndTrusted) {
		this.signedAndTrusted = signedAndTrusted;
	}

	public boolean getSignedAndTrusted() {
		return signedAndTrusted;
	}

	public void setSignedAndTrusted(boolean signedAndTrusted) {
		this.signedAndTrusted = signedAndTrusted;
	}
}
