/*
 * Stand-in for the host's browser event: a page's document (or one of its parts) has loaded.
 */
package com.ibm.rcp.dombrowser.browser;

public class DocumentCompleteEvent {

	private final boolean finalComplete;

	public DocumentCompleteEvent(boolean finalComplete) {
		this.finalComplete = finalComplete;
	}

	/** Whether the whole page has loaded, not only a part of it. */
	public boolean isFinalComplete() {
		return finalComplete;
	}
}
