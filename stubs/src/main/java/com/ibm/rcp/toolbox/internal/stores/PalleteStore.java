/*
 * Stand-in for the host's widget store: the widgets installed in the client, kept in one XML file
 * that the IWidgetStoreValidator contributed by a plug-in vouches for.
 */
package com.ibm.rcp.toolbox.internal.stores;

import com.ibm.rcp.toolbox.Widget;
import com.ibm.rcp.toolbox.internal.management.ManagedWidgetData;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import standin.Launcher;

/**
 * The file is the system property toolbox.store.file or else toolbox-store.xml in the client's
 * home folder: the parent of the folder named by the system property notes.data.dir, or
 * ${user.home}/.toolbox-client when that property is not set. Its content:
 *
 * <pre>
 * &lt;toolboxStore&gt;
 *   &lt;widget id="NRPC://..." title="..." modified="..." replicaId="..." scope="catalog.push"&gt;
 *     &lt;managed signedAndTrusted="true"/&gt;
 *   &lt;/widget&gt;
 * &lt;/toolboxStore&gt;
 * </pre>
 *
 * An absent attribute is a null value; the managed element is the catalog manager's tag.
 */
public class PalleteStore {

	private static final String VALIDATORS_EXTENSION_POINT = "com.ibm.rcp.toolbox.admin.widgetStoreValidators";

	private static final Logger LOGGER = Logger.getLogger(PalleteStore.class.getName());

	private static volatile PalleteStore instance;
	private static volatile boolean validatorRan;

	private final File file;
	private final List<Widget> widgets = new ArrayList<Widget>();
	private IWidgetStoreValidator validator;
	private boolean validatorLoaded;

	private PalleteStore(File file) {
		this.file = file;
	}

	public static boolean isStoreInitialized() {
		return instance != null;
	}

	public static boolean storeValidatorRan() {
		return validatorRan;
	}

	/** The store, loaded from its file on the first call, which also validates it. */
	public static PalleteStore getInstance() {
		PalleteStore store;
		synchronized (PalleteStore.class) {
			if (instance == null) {
				PalleteStore loaded = new PalleteStore(getStoreFile());
				loaded.load();
				instance = loaded;
			}
			store = instance;
		}
		store.validateOnce();
		return store;
	}

	/** The store file: see the class comment. */
	private static File getStoreFile() {
		String path = System.getProperty("toolbox.store.file");
		if (path != null && path.length() > 0) {
			return new File(path);
		}
		return new File(Launcher.dataFolder().getAbsoluteFile().getParentFile(), "toolbox-store.xml");
	}

	private synchronized void validateOnce() {
		if (!validatorRan) {
			runValidation();
		}
	}

	/**
	 * Asks the contributed validator whether the store file is valid. When it is not, the
	 * validator updates the widgets and secures the file again. Without a validator there is
	 * nothing to check.
	 */
	public synchronized void runValidation() {
		validatorRan = true;
		IWidgetStoreValidator storeValidator = getValidator();
		if (storeValidator == null) {
			return;
		}
		String path = file.getAbsolutePath();
		if (!storeValidator.isWidgetStoreValid(path)) {
			LOGGER.fine("The widget store " + path + " is not valid; updating it.");
			storeValidator.runUpdate();
			storeValidator.updateWidgetStore(path);
		}
	}

	/** The widgets whose id (the tool's URI as text) is the given one. */
	public synchronized List<Widget> getItemsByWidgetId(String id) {
		List<Widget> result = new ArrayList<Widget>();
		for (Widget widget : widgets) {
			if (widget.getID() != null && widget.getID().equals(id)) {
				result.add(widget);
			}
		}
		return result;
	}

	/**
	 * Marks a widget of this store as no longer signed and trusted.
	 *
	 * @return true when the widget was trusted before
	 */
	public synchronized boolean makeWidgetUntrusted(Widget widget) {
		ManagedWidgetData data = widget.getManagedData();
		if (!widgets.contains(widget) || data == null || !data.getSignedAndTrusted()) {
			return false;
		}
		data.setSignedAndTrusted(false);
		return true;
	}

	/** All widgets of the store, as a copy. */
	public synchronized List<Widget> getWidgets() {
		return new ArrayList<Widget>(widgets);
	}

	public synchronized void addWidget(Widget widget) {
		widgets.add(widget);
	}

	public synchronized boolean removeWidget(Widget widget) {
		return widgets.remove(widget);
	}

	/**
	 * Writes the store to its file. The change is a wanted one, so the validator then secures the
	 * file as it is now.
	 */
	public synchronized void saveStore() {
		File temp = null;
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = document.createElement("toolboxStore");
			document.appendChild(root);
			for (Widget widget : widgets) {
				Element element = document.createElement("widget");
				setAttribute(element, "id", widget.getID());
				setAttribute(element, "title", widget.getTitle());
				setAttribute(element, "modified", widget.getModified());
				setAttribute(element, "replicaId", widget.getReplicaId());
				setAttribute(element, "scope", widget.getScope());
				ManagedWidgetData data = widget.getManagedData();
				if (data != null) {
					Element managed = document.createElement("managed");
					managed.setAttribute("signedAndTrusted", Boolean.toString(data.getSignedAndTrusted()));
					element.appendChild(managed);
				}
				root.appendChild(element);
			}
			File folder = file.getAbsoluteFile().getParentFile();
			folder.mkdirs();
			temp = File.createTempFile("toolbox-store", ".tmp", folder);
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.transform(new DOMSource(document), new StreamResult(temp));
			Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Could not write the widget store " + file, e);
			if (temp != null) {
				temp.delete();
			}
			return;
		}
		IWidgetStoreValidator storeValidator = getValidator();
		if (storeValidator != null) {
			storeValidator.updateWidgetStore(file.getAbsolutePath());
		}
	}

	/** Reads the store file; a missing file is an empty store, written out at once. */
	private void load() {
		if (!file.exists()) {
			writeEmptyFile();
			return;
		}
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
			NodeList elements = document.getDocumentElement().getElementsByTagName("widget");
			for (int i = 0; i < elements.getLength(); i++) {
				Element element = (Element) elements.item(i);
				ManagedWidgetData data = null;
				NodeList managed = element.getElementsByTagName("managed");
				if (managed.getLength() > 0) {
					data = new ManagedWidgetData(Boolean.parseBoolean(((Element) managed.item(0)).getAttribute("signedAndTrusted")));
				}
				widgets.add(new Widget(getAttribute(element, "id"), getAttribute(element, "title"), getAttribute(element, "modified"),
						getAttribute(element, "replicaId"), getAttribute(element, "scope"), data));
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Could not read the widget store " + file + "; starting with an empty store", e);
			widgets.clear();
		}
	}

	/** A new store file, not yet secured: the validation that follows finds it not valid. */
	private void writeEmptyFile() {
		try {
			file.getAbsoluteFile().getParentFile().mkdirs();
			Files.writeString(file.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<toolboxStore/>\n");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Could not create the widget store " + file, e);
		}
	}

	/** The validator contributed through the extension point, loaded once; null when there is none. */
	private IWidgetStoreValidator getValidator() {
		if (validatorLoaded) {
			return validator;
		}
		validatorLoaded = true;
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		if (registry == null) {
			return null;
		}
		for (IConfigurationElement element : registry.getConfigurationElementsFor(VALIDATORS_EXTENSION_POINT)) {
			if (!"validator".equals(element.getName())) {
				continue;
			}
			try {
				Object contributed = element.createExecutableExtension("class");
				if (contributed instanceof IWidgetStoreValidator) {
					validator = (IWidgetStoreValidator) contributed;
					return validator;
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Could not load the widget store validator of " + element.getContributor().getName(), e);
			}
		}
		return null;
	}

	private static void setAttribute(Element element, String name, String value) {
		if (value != null) {
			element.setAttribute(name, value);
		}
	}

	private static String getAttribute(Element element, String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}
}
