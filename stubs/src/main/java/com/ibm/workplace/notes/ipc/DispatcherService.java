/*
 * Stand-in for the host's dispatcher service: answers the widget catalog requests from the
 * catalog databases, carries out posted commands (open a URL, add a database to the workspace list)
 * and passes the client's events to the listeners registered for their type.
 */
package com.ibm.workplace.notes.ipc;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.xml.sax.Attributes;

import com.ibm.workplace.notes.ipc.listener.IpcEvent;
import com.ibm.workplace.notes.ipc.listener.IpcListener;
import com.ibm.workplace.notes.ipc.xml.parser.ParserException;
import com.ibm.workplace.notes.ipc.xml.parser.SAXReader;
import com.ibm.workplace.notes.ipc.xml.util.XMLElement;
import com.ibm.workplace.notes.ipc.xml.util.XMLText;
import com.ibm.xsp.rcp.XspViewPart;

import lotus.domino.Database;
import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.NotesException;
import lotus.domino.Session;
import lotus.domino.View;
import lotus.domino.ViewEntry;
import lotus.domino.ViewNavigator;

import standin.Launcher;

public class DispatcherService implements IDispatcherService {

	private static final String XSP_VIEW_ID = "com.ibm.xsp.rcp.XspViewPart";

	/** The document item whose value 1 marks a catalog document as signed and trusted. */
	private static final String SIGNED_ITEM = "SignedAndTrusted";

	private static final int ERR_VIEW_NOT_FOUND = 1028;
	private static final int ERR_DOCUMENT_NOT_FOUND = 549;
	private static final int ERR_DATABASE_NOT_FOUND = 4003;
	private static final int NOTES_ERR_BAD_UNID = 4091;

	private static final DispatcherService instance = new DispatcherService();

	private final Map<Integer, List<IpcListener>> listeners = new ConcurrentHashMap<Integer, List<IpcListener>>();
	private final AtomicInteger xspViews = new AtomicInteger();

	private DispatcherService() {
	}

	public static DispatcherService getInstance() {
		return instance;
	}

	public void addListener(int eventType, IpcListener listener) {
		listeners.computeIfAbsent(eventType, type -> new CopyOnWriteArrayList<IpcListener>()).add(listener);
	}

	/** Sends a client event of the given type and data to the listeners registered for that type. */
	public void fire(int type, byte[] data) {
		List<IpcListener> registered = listeners.get(type);
		if (registered == null) {
			return;
		}
		IpcEvent event = new IpcEvent(type, data);
		for (IpcListener listener : registered) {
			listener.handleEvent(event);
		}
	}

	public void postMessage(String xml) {
		CommandReader command;
		try {
			command = new CommandReader(xml);
			command.Parse();
		} catch (ParserException e) {
			System.err.println("Dispatcher: cannot read the message " + xml + ": " + e.getMessage());
			return;
		}
		for (Map.Entry<String, String> parameter : command.parameters.entrySet()) {
			String url = parameter.getValue();
			switch (parameter.getKey()) {
			case "address":
				if (url.contains(".xsp")) {
					showXPage(url);
				} else {
					// Any address without ".xsp" is only printed in this stub; the Notes client
					// would open it instead.
					System.out.println("Opened " + url);
				}
				break;
			case "add_workspace_w_out_selecting":
				addToWorkspace(url);
				break;
			default:
				System.err.println("Dispatcher: unknown command " + parameter.getKey() + "=" + url);
			}
		}
	}

	/** Shows the XPage in a new XPage view of the active workbench page. */
	private void showXPage(final String url) {
		if (!PlatformUI.isWorkbenchRunning()) {
			System.err.println("Dispatcher: no workbench to open " + url);
			return;
		}
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			if (window == null && PlatformUI.getWorkbench().getWorkbenchWindowCount() > 0) {
				window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
			}
			IWorkbenchPage page = window == null ? null : window.getActivePage();
			if (page == null) {
				System.err.println("Dispatcher: no workbench page to open " + url);
				return;
			}
			try {
				IViewPart part = page.showView(XSP_VIEW_ID, "xsp" + xspViews.incrementAndGet(), IWorkbenchPage.VIEW_ACTIVATE);
				if (part instanceof XspViewPart) {
					((XspViewPart) part).openUrl(url);
					System.out.println("Opened " + url + " in an XPage view");
				} else {
					System.err.println("Dispatcher: the view " + XSP_VIEW_ID + " is no XPage view");
				}
			} catch (PartInitException e) {
				System.err.println("Dispatcher: cannot open " + url + ": " + e.getMessage());
			}
		});
	}

	/** The client home: the parent of the data folder (system property notes.data.dir). */
	private static File clientHome() {
		return Launcher.dataFolder().getAbsoluteFile().getParentFile();
	}

	private static File workspaceFile() {
		// In this stub the workspace is a plain text file in the client home, holding one URL per
		// line. The Notes client keeps its workspace in its desktop file instead.
		return new File(clientHome(), "workspace.txt");
	}

	private static synchronized void addToWorkspace(String url) {
		if (getWorkspace().contains(url)) {
			System.out.println("Already in workspace: " + url);
			return;
		}
		File file = workspaceFile();
		try {
			file.getParentFile().mkdirs();
			Files.writeString(file.toPath(), url + System.lineSeparator(), StandardCharsets.UTF_8,
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			System.err.println("Dispatcher: cannot add " + url + " to " + file + ": " + e.getMessage());
			return;
		}
		System.out.println("Added to workspace: " + url);
	}

	/** The URLs of the databases on the client's workspace, in the order they were added. */
	public static synchronized List<String> getWorkspace() {
		File file = workspaceFile();
		if (!file.isFile()) {
			return new ArrayList<String>();
		}
		try {
			List<String> urls = new ArrayList<String>();
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				if (line.trim().length() > 0) {
					urls.add(line.trim());
				}
			}
			return urls;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void sendMessageToBackgroundThread(String xml, byte[][] response) throws NotesException {
		CatalogRequest request;
		try {
			request = new CatalogRequest(xml);
			request.Parse();
		} catch (ParserException e) {
			throw new NotesException(-1, "Dispatcher: cannot read the request: " + e.getMessage(), e);
		}
		if (request.operation == null) {
			throw new NotesException(-1, "Dispatcher: not a widget catalog request: " + xml);
		}
		XMLText reply = new XMLText("widgetcatalog");
		answer(request, reply.addChild(request.operation));
		response[0] = reply.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** Fills the reply element: its status attributes and one entry per catalog document found. */
	private void answer(CatalogRequest request, XMLElement result) {
		result.addAttr("error", "0");
		result.addAttr("statusmsg", "success");
		result.addAttr("database", request.database);
		result.addAttr("view", request.view);
		String where = (request.server.length() > 0 ? request.server : "Local") + "!!" + request.database;
		try {
			Database db = new Session().getDatabase(request.server, request.database);
			if (db == null || !(db.isOpen() || db.open())) {
				fail(result, ERR_DATABASE_NOT_FOUND, "Database " + where + " not found");
				return;
			}
			result.addAttr("replicaid", db.getReplicaID());
			List<Document> documents = new ArrayList<Document>();
			if (request.operation.equals("getcatalogentries")) {
				View view = db.getView(request.view);
				if (view == null) {
					fail(result, ERR_VIEW_NOT_FOUND, "View " + request.view + " not found in " + where);
					return;
				}
				Set<String> seen = new LinkedHashSet<String>();
				for (String category : request.categories) {
					ViewNavigator nav = view.createViewNavFromCategory(category);
					for (ViewEntry entry = nav.getFirstDocument(); entry != null; entry = nav.getNextDocument()) {
						Document doc = entry.getDocument();
						// a document filed under several of the categories is given once
						if (doc != null && seen.add(unid(doc))) {
							documents.add(doc);
						}
					}
				}
			} else {
				try {
					documents.add(db.getDocumentByUNID(request.unid));
				} catch (NotesException e) {
					if (e.id != NOTES_ERR_BAD_UNID) {
						throw e;
					}
					fail(result, ERR_DOCUMENT_NOT_FOUND, "Document " + request.unid + " not found in " + where);
					return;
				}
			}
			List<Map<String, String>> entries = new ArrayList<Map<String, String>>();
			for (Document doc : documents) {
				entries.add(entryOf(doc));
			}
			for (Map<String, String> attributes : entries) {
				XMLElement entry = result.addChild("entry");
				for (Map.Entry<String, String> attribute : attributes.entrySet()) {
					entry.addAttr(attribute.getKey(), attribute.getValue());
				}
			}
		} catch (NotesException e) {
			fail(result, e.id != 0 ? e.id : -1, e.text != null ? e.text : String.valueOf(e.getMessage()));
		}
	}

	private static void fail(XMLElement result, int code, String message) {
		result.addAttr("error", String.valueOf(code));
		result.addAttr("statusmsg", message);
	}

	/** The attributes of the entry element that describes the catalog document. */
	private static Map<String, String> entryOf(Document doc) throws NotesException {
		Map<String, String> entry = new LinkedHashMap<String, String>();
		entry.put("lastmodified", lastModified(doc));
		entry.put("UNID", unid(doc));
		String title = doc.getItemValueString("Title");
		entry.put("title", title != null ? title : "");
		entry.put("signed", isSignedAndTrusted(doc) ? "1" : "0");
		StringBuilder platforms = new StringBuilder();
		Vector<?> values = doc.getItemValue("Platform");
		if (values != null) {
			for (Object value : values) {
				for (String platform : String.valueOf(value).split(",")) {
					if (platform.trim().length() > 0) {
						platforms.append(platforms.length() > 0 ? "," : "").append(platform.trim());
					}
				}
			}
		}
		entry.put("platform", platforms.toString());
		return entry;
	}

	/** True when the document's SignedAndTrusted item holds 1 (as text or number). */
	private static boolean isSignedAndTrusted(Document doc) throws NotesException {
		Vector<?> values = doc.getItemValue(SIGNED_ITEM);
		Object value = values == null || values.isEmpty() ? null : values.get(0);
		if (value instanceof Number) {
			return ((Number) value).doubleValue() == 1;
		}
		return value != null && value.toString().trim().equals("1");
	}

	/** When the tool's attachment was last modified, as yyyy,MM,dd,HH,mm,ss,SSS; "" when unknown. */
	private static String lastModified(Document doc) {
		try {
			Vector<?> dates = doc.getItemValueDateTimeArray("AttachModified");
			if (dates != null && !dates.isEmpty() && dates.get(0) instanceof DateTime) {
				return new SimpleDateFormat("yyyy,MM,dd,HH,mm,ss,SSS").format(((DateTime) dates.get(0)).toJavaDate());
			}
		} catch (NotesException e) {
			// no such date item
		}
		return "";
	}

	/** The document's universal id: the last path segment of its notes:// URL. */
	private static String unid(Document doc) throws NotesException {
		String url = doc.getNotesURL();
		int end = url.indexOf('?');
		if (end < 0) {
			end = url.length();
		}
		return url.substring(url.lastIndexOf('/', end - 1) + 1, end);
	}

	/** Reads a widget catalog request: which operation, on which database, view, categories or UNID. */
	private static class CatalogRequest extends SAXReader {

		String operation;
		String server = "";
		String database = "";
		String view = "";
		String unid = "";
		final List<String> categories = new ArrayList<String>();

		CatalogRequest(String xml) throws ParserException {
			super(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		}

		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			if (qName.equals("getcatalogentries") || qName.equals("getcatalogentry")) {
				operation = qName;
				server = value(attributes, "server").trim();
				database = value(attributes, "database");
				view = value(attributes, "view");
				unid = value(attributes, "UNID");
			} else if (qName.equals("category") && attributes.getValue("name") != null) {
				categories.add(attributes.getValue("name"));
			}
		}

		private static String value(Attributes attributes, String name) {
			String value = attributes.getValue(name);
			return value != null ? value : "";
		}
	}

	/** Reads the parameters of a command request. */
	private static class CommandReader extends SAXReader {

		final Map<String, String> parameters = new LinkedHashMap<String, String>();

		CommandReader(String xml) throws ParserException {
			super(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		}

		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			if (qName.equals("parameter") && attributes.getValue("name") != null) {
				String value = attributes.getValue("value");
				parameters.put(attributes.getValue("name"), value != null ? value : "");
			}
		}
	}
}
