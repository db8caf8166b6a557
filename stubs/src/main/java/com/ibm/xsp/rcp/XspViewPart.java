/*
 * Stand-in for the host's XPage view: it opens a notes:// URL of an XPage, whose form is the file
 * xpages/<page name> in the database's folder, in its browser.
 */
package com.ibm.xsp.rcp;

import com.ibm.xsp.rcp.moz.XspXulRunnerBrowser;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import lotus.domino.Database;
import lotus.domino.Session;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

public class XspViewPart extends ViewPart {

	private final XspBrowserWrapper browserWrapper = new XspBrowserWrapper(new XspXulRunnerBrowser());

	public void createPartControl(Composite parent) {
		browserWrapper.getWebBrowser().createControl(parent);
	}

	public void setFocus() {
		browserWrapper.getWebBrowser().setFocus();
	}

	public XspBrowserWrapper getBrowserWrapper() {
		return browserWrapper;
	}

	/**
	 * Opens an XPage URL such as notes://Server@Org/catalog.nsf/page.xsp?OpenXPage (server and
	 * database may also be URL-encoded, "Server%2FOrg"; an empty server is the local one). Call on
	 * the UI thread.
	 */
	public void openUrl(String notesUrl) {
		String path = notesUrl;
		int query = path.indexOf('?');
		if (query >= 0) {
			path = path.substring(0, query);
		}
		int scheme = path.indexOf("://");
		if (scheme >= 0) {
			path = path.substring(scheme + 3);
		}
		String[] segments = path.split("/", -1);
		for (int i = 0; i < segments.length; i++) {
			segments[i] = decode(segments[i]);
		}
		String server = segments[0].replace('@', '/');
		// The database is the path up to the first segment naming a database file, else the first
		// segment; the page is the rest.
		int last = Math.min(1, segments.length - 1);
		for (int i = 1; i < segments.length; i++) {
			String segment = segments[i].toLowerCase();
			if (segment.endsWith(".nsf") || segment.endsWith(".ntf")) {
				last = i;
				break;
			}
		}
		String databaseFile = String.join("/", Arrays.copyOfRange(segments, 1, last + 1));
		String pageName = String.join("/", Arrays.copyOfRange(segments, last + 1, segments.length));

		File folder = getFolder(server, databaseFile);
		browserWrapper.setPage(notesUrl, databaseFile);
		setPartName(pageName.length() > 0 ? pageName : databaseFile);
		browserWrapper.getWebBrowser().load(notesUrl, folder == null ? null : new File(new File(folder, "xpages"), pageName));
	}

	/** The database's folder, null when there is no such database. */
	private static File getFolder(String server, String databaseFile) {
		try {
			Database database = new Session().getDatabase(server, databaseFile);
			return database == null ? null : database.getFolder();
		} catch (Exception e) {
			return null;
		}
	}

	private static String decode(String segment) {
		try {
			return URLDecoder.decode(segment, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return segment;
		}
	}
}
