/*
 * Stand-in for the host's XPage browser: it loads an XPage's form (well-formed XHTML) as a DOM
 * document, tells its listeners when the document is complete, and shows the form's fields with
 * their current values as text.
 */
package com.ibm.xsp.rcp.moz;

import com.ibm.rcp.dombrowser.browser.DocumentCompleteEvent;
import com.ibm.rcp.dombrowser.browser.DocumentCompleteListener;

import java.io.File;
import java.io.StringReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.EventTarget;
import org.xml.sax.InputSource;

public class XspXulRunnerBrowser {

	private static final Logger LOGGER = Logger.getLogger(XspXulRunnerBrowser.class.getName());

	/** Values longer than this are cut in the view. */
	private static final int SHOWN_VALUE_LENGTH = 200;

	private final List<DocumentCompleteListener> listeners = new CopyOnWriteArrayList<DocumentCompleteListener>();
	private volatile Document document;
	private volatile String url = "";
	private volatile String failure;
	private Text text;
	private boolean renderPending;

	public XspXulRunnerBrowser() {
	}

	public void addDocumentCompleteListener(DocumentCompleteListener listener) {
		listeners.add(listener);
	}

	public void removeDocumentCompleteListener(DocumentCompleteListener listener) {
		listeners.remove(listener);
	}

	/** The document of the loaded page, null before a page loaded. */
	public Document getDocument() {
		return document;
	}

	/** Creates the text that shows the page. */
	public void createControl(Composite parent) {
		text = new Text(parent, SWT.READ_ONLY | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		render();
	}

	public void setFocus() {
		if (text != null && !text.isDisposed()) {
			text.setFocus();
		}
	}

	/**
	 * Loads the page file (null when the URL names no database) as the document of the URL.
	 * Afterwards, on the UI thread, the page is shown and the listeners hear the final
	 * document-complete. Changes made to the document later show at once.
	 */
	public void load(String pageUrl, File page) {
		Document loaded = null;
		String error = null;
		if (page == null) {
			error = "No database found for " + pageUrl;
		} else {
			try {
				loaded = parse(page);
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Could not load the page " + page + " of " + pageUrl + ": " + e);
				error = "Could not load " + page + ": " + e.getMessage();
			}
		}
		url = pageUrl;
		failure = error;
		document = loaded;
		if (loaded instanceof EventTarget) {
			((EventTarget) loaded).addEventListener("DOMSubtreeModified", event -> scheduleRender(), false);
		}
		final Document complete = loaded;
		getDisplay().asyncExec(() -> {
			render();
			boolean closed = text != null && text.isDisposed();
			if (complete != null && complete == document && !closed) {
				DocumentCompleteEvent event = new DocumentCompleteEvent(true);
				for (DocumentCompleteListener listener : listeners) {
					listener.changed(event);
				}
			}
		});
	}

	private static Document parse(File page) throws Exception {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		// The page's DTD is not fetched: the form must be well-formed XHTML on its own.
		builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
		return builder.parse(page);
	}

	private Display getDisplay() {
		return text != null && !text.isDisposed() ? text.getDisplay() : Display.getDefault();
	}

	/** Renders once on the UI thread for any number of document changes made before then. */
	private synchronized void scheduleRender() {
		if (renderPending) {
			return;
		}
		renderPending = true;
		getDisplay().asyncExec(() -> {
			synchronized (XspXulRunnerBrowser.this) {
				renderPending = false;
			}
			render();
		});
	}

	/** Shows the URL, then one line per form field (input, textarea, select) and named span. */
	private void render() {
		if (text == null || text.isDisposed()) {
			return;
		}
		StringBuilder shown = new StringBuilder(url);
		shown.append("\n\n");
		if (failure != null) {
			shown.append(failure);
		}
		Document current = document;
		if (current != null) {
			NodeList elements = current.getElementsByTagName("*");
			for (int i = 0; i < elements.getLength(); i++) {
				Element element = (Element) elements.item(i);
				String tag = element.getTagName();
				tag = tag.substring(tag.indexOf(':') + 1).toLowerCase();
				String label = element.getAttribute("name");
				if (label.length() == 0) {
					label = element.getAttribute("id");
				}
				if (tag.equals("input") || tag.equals("select")) {
					appendLine(shown, label, element.getAttribute("value"));
				} else if (tag.equals("textarea")) {
					appendLine(shown, label, element.hasAttribute("value") ? element.getAttribute("value") : element.getTextContent());
				} else if (tag.equals("span") && element.hasAttribute("id")) {
					appendLine(shown, label, element.getTextContent());
				}
			}
		}
		text.setText(shown.toString());
	}

	private static void appendLine(StringBuilder shown, String label, String value) {
		String oneLine = value.replaceAll("\\s+", " ").trim();
		if (oneLine.length() > SHOWN_VALUE_LENGTH) {
			oneLine = oneLine.substring(0, SHOWN_VALUE_LENGTH) + "... (" + value.length() + " characters)";
		}
		shown.append(label).append(" = ").append(oneLine).append('\n');
	}
}
