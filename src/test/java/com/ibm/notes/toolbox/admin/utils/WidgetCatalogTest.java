/*
 * Tests WidgetResponseReader's parsing of catalog XML replies (dates, URLs, error codes) and
 * WidgetCatalog.getWidgets, which falls back from a missing ByCategory1.2 view to ByCategory1.1
 * and passes other failures on as NotesException with their id.
 */
package com.ibm.notes.toolbox.admin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;

import lotus.domino.NotesException;

import org.junit.Before;
import org.junit.Test;

import com.ibm.notes.toolbox.admin.TestSupport;
import com.ibm.rcp.toolbox.admin.ToolDescriptor;

/** WidgetResponseReader's reading of replies and WidgetCatalog's retry with ByCategory1.1. */
public class WidgetCatalogTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	/**
	 * getResultObject has no element type, so the list of entry properties needs an unchecked
	 * cast.
	 */
	@SuppressWarnings("unchecked")
	private static List<Properties> entries(WidgetResponseReader reader) {
		return (List<Properties>) reader.getResultObject();
	}

	@Test
	public void readerGivesDatesUrlsAndErrorCodes() throws Exception {
		// The server is given as "Cat/Acme" and appears in the URL host as "Cat@Acme".
		WidgetResponseReader reader = new WidgetResponseReader("Cat/Acme", new ByteArrayInputStream(("<widgetcatalog>"
				+ "<getcatalogentries error=\"0\" statusmsg=\"success\" replicaid=\"R1\">"
				+ "<entry lastmodified=\"2008,04,02,14,47,21,5\" UNID=\"U1\" title=\"T\"/>"
				+ "<entry lastmodified=\"2008,04,02,-1\" UNID=\"U2\"/><entry lastmodified=\"\"/>"
				+ "</getcatalogentries></widgetcatalog>").getBytes()));
		List<Properties> entries = entries(reader);
		assertEquals("0", reader.getErrorCode());
		// The fields are year, month counted from 1, day, hour, minute, second and milliseconds,
		// so 04 is April (GregorianCalendar month 3) and the trailing 5 adds 5 ms to the epoch
		// value.
		assertEquals(String.valueOf(new GregorianCalendar(2008, 3, 2, 14, 47, 21).getTimeInMillis() + 5), entries.get(0).getProperty("lastmodified"));
		assertEquals("notes://Cat@Acme/__R1.nsf/0/U1?OpenDocument", entries.get(0).getProperty("URL"));
		assertEquals("T", entries.get(0).getProperty("title"));
		// A -1 after the day leaves the time at midnight of 2 April 2008.
		assertEquals(String.valueOf(new GregorianCalendar(2008, 3, 2).getTimeInMillis()), entries.get(1).getProperty("lastmodified"));
		// An empty lastmodified gives "0".
		assertEquals("0", entries.get(2).getProperty("lastmodified"));

		reader = new WidgetResponseReader(" ", new ByteArrayInputStream(("<widgetcatalog>"
				+ "<getcatalogentry error=\"549\" statusmsg=\"gone\" replicaid=\"R2\"><entry UNID=\"U3\"/></getcatalogentry>"
				+ "</widgetcatalog>").getBytes()));
		assertEquals("549", reader.getErrorCode());
		assertEquals("gone", reader.getErrorMessage());
		assertEquals("notes:///__R2.nsf/0/U3?OpenDocument", entries(reader).get(0).getProperty("URL"));
		// With a null server and no error or statusmsg attributes, the code defaults to "0" and
		// the message to "".
		reader = new WidgetResponseReader(null, new ByteArrayInputStream("<widgetcatalog><getcatalogentries/></widgetcatalog>".getBytes()));
		assertEquals("0", reader.getErrorCode());
		assertEquals("", reader.getErrorMessage());
	}

	@Test
	public void missingViewIsRetriedWithByCategory11() throws Exception {
		// Only a ByCategory1.1 view exists, and the last two values are expected back as the
		// tool's platform list.
		String unid = TestSupport.tool(TestSupport.database("Srv", "old.nsf", "85257C1A00110011", "ByCategory1.1"), "Clock", "Cat", "N902", "win");
		List<ToolDescriptor> tools = WidgetCatalog.getWidgets("Srv", "old.nsf", "ByCategory1.2", new String[] { "Cat" });
		assertEquals(1, tools.size());
		ToolDescriptor tool = tools.get(0);
		assertEquals("Clock", tool.title);
		assertEquals("notes://Srv/__85257C1A00110011.nsf/0/" + unid + "?OpenDocument", tool.uri.toString());
		assertTrue(tool.isSignedAndTrusted);
		assertEquals(Arrays.asList("N902", "win"), tool.getPlatform());

		// This database has no view at all, so the retry also fails, and the error id 1028 is
		// expected to reach the caller.
		TestSupport.database("Srv", "bare.nsf", "85257C1A00120012");
		try {
			WidgetCatalog.getWidgets("Srv", "bare.nsf", "ByCategory1.2", new String[] { "Cat" });
			fail();
		} catch (NotesException e) {
			assertEquals(1028, e.id);
		}
		// any other error is passed on
		try {
			// none.nsf was never created, so getWidgets fails with id 4003 without a retry
			// changing it.
			WidgetCatalog.getWidgets("Srv", "none.nsf", "ByCategory1.2", new String[] { "Cat" });
			fail();
		} catch (NotesException e) {
			assertEquals(4003, e.id);
		}
	}
}
