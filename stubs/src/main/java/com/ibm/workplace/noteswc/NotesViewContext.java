/*
 * Stand-in for the host's view context: what a client view shows (its URL) and where.
 */
package com.ibm.workplace.noteswc;

public class NotesViewContext {

	private String url;

	// Kept only: in this client the workbench page places the view.
	private String pageId;
	private int location;
	private boolean locationOption;

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public void setLocation(int location, boolean option) {
		this.location = location;
		this.locationOption = option;
	}
}
