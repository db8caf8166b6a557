/*
 * Stand-in for the host's provider helpers: file encoding and filling in the form of a page that
 * a catalog provider shows in the client's browser.
 */
package com.ibm.rcp.toolbox.admin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ProviderUtils {

	/** The whole content of the file, Base64 encoded. */
	public static String convertFileToBase64(File file) throws IOException {
		return Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()));
	}

	/**
	 * Sets the value of every input or textarea element whose name or id is a key of the map.
	 * A textarea also gets the value as its text, which is what a browser shows for it.
	 *
	 * @return true when an element was found for every key
	 */
	public static boolean setDOMInputElements(Document document, Map<String, String> values) {
		Set<String> found = new HashSet<String>();
		NodeList elements = document.getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++) {
			Element element = (Element) elements.item(i);
			String tag = localName(element);
			if (!tag.equals("input") && !tag.equals("textarea")) {
				continue;
			}
			String key = element.getAttribute("name");
			if (!values.containsKey(key)) {
				key = element.getAttribute("id");
			}
			if (!values.containsKey(key)) {
				continue;
			}
			String value = values.get(key) == null ? "" : values.get(key);
			element.setAttribute("value", value);
			if (tag.equals("textarea")) {
				element.setTextContent(value);
			}
			found.add(key);
		}
		return found.containsAll(values.keySet());
	}

	/** Sets the text of the element (a span) with the given id; does nothing when there is none. */
	public static void setDOMSpanElement(Document document, String id, String text) {
		NodeList elements = document.getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++) {
			Element element = (Element) elements.item(i);
			if (id.equals(element.getAttribute("id"))) {
				element.setTextContent(text);
				return;
			}
		}
	}

	/** The element's tag name in lower case, without a namespace prefix. */
	private static String localName(Element element) {
		String name = element.getTagName();
		return name.substring(name.indexOf(':') + 1).toLowerCase();
	}
}
