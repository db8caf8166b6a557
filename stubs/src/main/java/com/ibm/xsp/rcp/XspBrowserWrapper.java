/*
 * Stand-in for the host's XPage browser wrapper: the browser of an XPage view and what it shows
 * (the database and the URL).
 */
package com.ibm.xsp.rcp;

import com.ibm.xsp.rcp.moz.XspXulRunnerBrowser;

public class XspBrowserWrapper {

	private final XspXulRunnerBrowser browser;
	private volatile String nsfName = "";
	private volatile String currentNotesUrl = "";

	XspBrowserWrapper(XspXulRunnerBrowser browser) {
		this.browser = browser;
	}

	public XspXulRunnerBrowser getWebBrowser() {
		return browser;
	}

	/** The file of the database whose XPage is shown, "" before one is. */
	public String getNSFName() {
		return nsfName;
	}

	/** The URL of the XPage shown, as it was opened, "" before one is. */
	public String getCurrentNotesUrl() {
		return currentNotesUrl;
	}

	void setPage(String notesUrl, String databaseFile) {
		currentNotesUrl = notesUrl;
		nsfName = databaseFile;
	}
}
