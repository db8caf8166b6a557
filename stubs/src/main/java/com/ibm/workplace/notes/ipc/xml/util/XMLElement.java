/*
 * Stand-in for the host's XML element builder of the IPC toolkit: an element with attributes and
 * child elements that serialises itself as XML text.
 */
package com.ibm.workplace.notes.ipc.xml.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class XMLElement {

	private final String name;
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();
	private final List<XMLElement> children = new ArrayList<XMLElement>();

	protected XMLElement(String name) {
		this.name = name;
	}

	/** Appends a new child element of the given name and returns it. */
	public XMLElement addChild(String name) {
		XMLElement child = new XMLElement(name);
		children.add(child);
		return child;
	}

	/** Sets an attribute; a value set before under the same name is replaced. */
	public void addAttr(String name, String value) {
		attributes.put(name, value == null ? "" : value);
	}

	public void removeAttr(String name) {
		attributes.remove(name);
	}

	/** The element and its children as XML text. */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		write(sb);
		return sb.toString();
	}

	private void write(StringBuilder sb) {
		sb.append('<').append(name);
		for (Map.Entry<String, String> attr : attributes.entrySet()) {
			sb.append(' ').append(attr.getKey()).append("=\"");
			escape(attr.getValue(), sb);
			sb.append('"');
		}
		if (children.isEmpty()) {
			sb.append("/>");
			return;
		}
		sb.append('>');
		for (XMLElement child : children) {
			child.write(sb);
		}
		sb.append("</").append(name).append('>');
	}

	private static void escape(String value, StringBuilder sb) {
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				// Line breaks and tabs as character references, so that attribute values keep them.
				if (c < 0x20) {
					sb.append("&#").append((int) c).append(';');
				} else {
					sb.append(c);
				}
			}
		}
	}
}
