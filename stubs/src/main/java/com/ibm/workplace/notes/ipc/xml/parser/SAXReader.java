/*
 * Stand-in for the host's SAX reader of the IPC toolkit: parses an XML message with the JDK's SAX
 * parser and hands each element to the subclass's startElement.
 */
package com.ibm.workplace.notes.ipc.xml.parser;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class SAXReader extends DefaultHandler {

	private final InputStream input;
	private final SAXParser parser;

	public SAXReader(InputStream input) throws ParserException {
		if (input == null) {
			throw new ParserException("No input to parse", null);
		}
		this.input = input;
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			parser = factory.newSAXParser();
		} catch (ParserConfigurationException | SAXException e) {
			throw new ParserException("No XML parser available", e);
		}
	}

	/** Parses the stream given to the constructor, calling startElement for each element. */
	public void Parse() throws ParserException {
		try {
			parser.parse(input, this);
		} catch (SAXException | IOException e) {
			throw new ParserException("The XML message could not be parsed: " + e.getMessage(), e);
		}
	}
}
