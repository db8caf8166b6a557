/*
 * Runs NotesUtilTest.main with the catalog database named in the admin preferences and checks the
 * captured standard output for the tool's notes URI followed by its NRPC form; the original output
 * stream is restored in finally.
 */
package com.ibm.notes.toolbox.admin.utils;

import static org.junit.Assert.*;

import java.io.*;

import org.junit.Before;
import org.junit.Test;

import com.ibm.notes.toolbox.admin.TestSupport;
import com.ibm.rcp.toolbox.admin.PolicyUtil;

/** NotesUtilTest.main inside the client prints tool URIs before and after NRPC conversion. */
public class NotesUtilTestMainTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void mainPrintsToolUrisBeforeAndAfterConversion() throws Exception {
		var db = TestSupport.database("", "manual.nsf", "85257C1A00000081", "ByCategory1.2");
		String unid = TestSupport.tool(db, "Atlas", "Locations");
		// The expected text has exactly one URI between the two headings, so this tool of category
		// Other must not appear in that list.
		TestSupport.tool(db, "Other", "Elsewhere");
		PolicyUtil.getAdminPreferences().put("toolboxCatalogDBName", "manual.nsf");
		var out = System.out;
		var printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			NotesUtilTest.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// The NRPC form drops the .nsf suffix and ?OpenDocument; the empty server name gives the
		// three slashes after the scheme.
		assertTrue(printed.toString(), printed.toString().contains("URIs:\nnotes:///__85257C1A00000081.nsf/0/" + unid
				+ "?OpenDocument\nNRPC URIs:\nNRPC:///__85257C1A00000081/0/" + unid + "\n"));
	}
}
